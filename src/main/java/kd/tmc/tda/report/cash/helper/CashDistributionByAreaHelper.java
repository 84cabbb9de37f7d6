/*
 * Cash positions by area: the fund balances of organisations (entity tda_cashfunds) with the country and
 * province of the bank where each fund is held, for the cash distribution reports by country and province.
 */
package kd.tmc.tda.report.cash.helper;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class CashDistributionByAreaHelper {

    /** The balance of a position: available plus restricted funds. */
    public static final String BALANCE = "balance";

    private static final String AREA_SQL = "select f.country, c.name countryname, f.province, p.name provincename, "
            + "f.currency, f.isoffset, f.valibalance + f.restrictedamt " + BALANCE + " "
            + "from tda_cashfunds f left join bd_country c on c.id = f.country "
            + "left join bd_admindivision p on p.id = f.province "
            + "where f.company in (%s) and f.bizdate = (select max(g.bizdate) from tda_cashfunds g "
            + "where g.account = f.account and g.bizdate <= ?)";

    /**
     * The positions of the orgs in allorgids as of the query date (each account's latest balance on or
     * before it): country, countryname, province, provincename, currency, isoffset and balance, the
     * balance converted into the currency of the parameters. Offset funds keep their isoffset flag '1'.
     */
    @SuppressWarnings("unchecked")
    public static DataSet query(Map<String, Object> paramMap) {
        List<Long> orgIds = (List<Long>) paramMap.get("allorgids");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        Object[] params = new Object[orgIds.size() + 1];
        System.arraycopy(orgIds.toArray(), 0, params, 0, orgIds.size());
        params[orgIds.size()] = new java.sql.Date(queryDate.getTime());
        String marks = orgIds.isEmpty() ? "null" : String.join(",", Collections.nCopies(orgIds.size(), "?"));
        DataSet ds = DB.queryDataSet(CashDistributionByAreaHelper.class.getName(), DBRouteConst.TMC,
                String.format(AREA_SQL, marks), params);
        return AmountTransHelper.tranDataSetRate(ds, ((DynamicObject) paramMap.get("orgview")).getLong("id"),
                ((DynamicObject) paramMap.get("currency")).getLong("id"), "currency", Collections.singleton(BALANCE),
                queryDate);
    }
}
