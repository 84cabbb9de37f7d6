/*
 * Periods of the cost and yield analyses, worked out from the query date.
 */
package kd.tmc.tda.common.helper;

import java.util.Date;

public class FinanceCostDateHelper {

    /**
     * The labels of the periods of the query date (the months, quarters and years that end at it, as
     * InvestCostDateHelper derives them), each at the index that its period rows carry as datetype.
     */
    public static String[] parseNewDateType(Date queryDate) {
        return InvestCostDateHelper.getDateArray(queryDate);
    }
}
