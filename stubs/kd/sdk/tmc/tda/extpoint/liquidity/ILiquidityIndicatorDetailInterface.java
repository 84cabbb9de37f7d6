// Stand-in for the host platform's API: extension point of the liquidity indicator detail chart.
package kd.sdk.tmc.tda.extpoint.liquidity;

import java.util.List;

public interface ILiquidityIndicatorDetailInterface {
    /** The chart's columns, each {field, caption, QingFieldType number, flag}, given the default ones. */
    List<Object[]> addColumns(List<Object[]> fields);
}
