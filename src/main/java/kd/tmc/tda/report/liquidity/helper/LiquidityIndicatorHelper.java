/*
 * The liquidity indicators of an organisation as a series over accounting periods: one row for each
 * month of the twelve up to the query date that holds statements of the org or its subordinates.
 */
package kd.tmc.tda.report.liquidity.helper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class LiquidityIndicatorHelper {

    /**
     * Rows of date (the period, yyyy-MM) and the indicators of LiquidityIndicatorDetailHelper for the
     * selected org rolled up over its subordinates, oldest period first. A period's figures are taken on
     * its last day, the query date for the query's own period; amounts are in the selected currency.
     */
    public static DataSet getLiquidityBillDataSet(Map<String, Object> paramMap) {
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        Long currencyId = ((DynamicObject) paramMap.get("currency")).getLong("id");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        List<Long> orgIds = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgViewId, Collections.singletonList(orgId), true);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(queryDate);
        calendar.add(Calendar.MONTH, -11);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        QFilter filter = new QFilter("org", "in", orgIds).and("bizdate", ">=", calendar.getTime()).and("bizdate", "<=", queryDate);
        DataSet statements = QueryServiceHelper.queryDataSet("LiquidityIndicatorHelper.periods", "tda_finstatement", "bizdate",
                filter.toArray(), null);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
        Map<String, Date> periods = new TreeMap<>();
        for (Row row : statements) {
            calendar.setTime(row.getDate("bizdate"));
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            Date end = calendar.getTime().after(queryDate) ? queryDate : calendar.getTime();
            periods.put(format.format(end), end);
        }
        DataSetBuilder builder = Algo.create("LiquidityIndicatorHelper").createDataSetBuilder(RowMetaFactory.createRowMeta(
                LiquidityIndicatorDetailHelper.concat(new String[] {"date"}, LiquidityIndicatorDetailHelper.INDICATORS),
                LiquidityIndicatorDetailHelper.types(DataType.StringType)));
        for (Map.Entry<String, Date> period : periods.entrySet()) {
            Object[] indicators = LiquidityIndicatorDetailHelper.getIndicators(
                    LiquidityIndicatorDetailHelper.getFigures(orgViewId, orgIds, period.getValue(), currencyId));
            builder.append(LiquidityIndicatorDetailHelper.concat(new Object[] {period.getKey()}, indicators));
        }
        return builder.build();
    }
}
