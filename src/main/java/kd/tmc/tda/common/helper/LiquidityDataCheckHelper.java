/*
 * Checks of the data behind the liquidity reports: the date their statements are read on and the
 * rows that hold no indicator.
 */
package kd.tmc.tda.common.helper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.liquidity.helper.LiquidityIndicatorDetailHelper;

public class LiquidityDataCheckHelper {

    /**
     * The date the liquidity reports query: the latest statement date (tda_finstatement) on or before the
     * query date of the selected org and its subordinates, or the query date when they have none.
     */
    public static Date getRealQueryDate(Map<String, Object> paramMap) {
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        List<Long> orgIds = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgViewId, Collections.singletonList(orgId), true);
        QFilter filter = new QFilter("org", "in", orgIds).and("bizdate", "<=", queryDate);
        DataSet ds = QueryServiceHelper.queryDataSet("LiquidityDataCheckHelper.getRealQueryDate", "tda_finstatement", "bizdate",
                filter.toArray(), "bizdate desc");
        return ds.hasNext() ? ds.next().getDate("bizdate") : queryDate;
    }

    /** Whether each indicator of the row is empty or zero; a text value is read as a number. */
    public static boolean isEmptyRow(Row row) {
        for (String field : LiquidityIndicatorDetailHelper.INDICATORS) {
            Object value = row.get(field);
            if (value != null && new BigDecimal(value.toString()).signum() != 0) {
                return false;
            }
        }
        return true;
    }
}
