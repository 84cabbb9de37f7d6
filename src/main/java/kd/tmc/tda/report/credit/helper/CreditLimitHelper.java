/*
 * Credit limits granted to organisations (entity cfm_creditlimit) for the credit reports.
 */
package kd.tmc.tda.report.credit.helper;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class CreditLimitHelper {

    private static final String SELECT_FIELDS = "id, org, creditno, contractno, banktype, finorg.bankcate.name bankname, "
            + "finorg.name bankorgname, isdomestic, creditprop, credittype.name credittypename, currency, "
            + "currency.name currencyname, totalamt originaltotalamt, useamt originaluseamt, startdate, enddate, "
            + "guartype, closedate";

    /**
     * The credit limits of the orgs in "allorgids" in force on the query date (started on or before it,
     * ending on or after it), closed ones included. originaltotalamt and originaluseamt are in the limit's
     * currency; rate converts that currency into the report currency ("basecurrency", else "currency")
     * and totalamt and useamt are the amounts converted with it.
     */
    public static DataSet query(Map<String, Object> paramMap) {
        List<Long> orgIds = (List<Long>) paramMap.get("allorgids");
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        Long currencyId = (Long) paramMap.get("basecurrency");
        if (currencyId == null) {
            currencyId = ((DynamicObject) paramMap.get("currency")).getLong("id");
        }
        QFilter filter = new QFilter("org", "in", orgIds).and(new QFilter("startdate", "<=", queryDate))
                .and(new QFilter("enddate", ">=", queryDate));
        DataSet ds = QueryServiceHelper.queryDataSet("CreditLimitHelper.query", "cfm_creditlimit", SELECT_FIELDS,
                filter.toArray(), "creditno");
        ds = ds.addFields(new String[] {"1.0", "originaltotalamt", "originaluseamt"}, new String[] {"rate", "totalamt", "useamt"});
        return AmountTransHelper.tranDataSetRate(ds, orgViewId, currencyId, "currency",
                new HashSet<>(Arrays.asList("rate", "totalamt", "useamt")), queryDate);
    }
}
