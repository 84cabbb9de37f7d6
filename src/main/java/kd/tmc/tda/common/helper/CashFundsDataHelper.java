/*
 * Cash fund balances of organisations (entity tda_cashfunds) for the cash reports.
 */
package kd.tmc.tda.common.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.AmountTransHelper;

public class CashFundsDataHelper {

    private static final String FUND_SQL = "select f.company, f.bankcate bankcateid, b.name bankcatename, f.finorgtype, "
            + "f.isdomestic, f.isdomestic_fund, f.currency, c.number currencynumber, f.fundtype, f.frate, "
            + "f.valibalance, f.valibalance realvalibalance, f.restrictedamt realrestrictedamt, f.isoffset "
            + "from tda_cashfunds f left join bd_currency c on c.id = f.currency left join bd_bankcate b on b.id = f.bankcate "
            + "where f.company in (%s) and f.bizdate = (select max(g.bizdate) from tda_cashfunds g "
            + "where g.account = f.account and g.bizdate <= ?)";

    /**
     * The fund rows of the orgs as of the query date: each account's latest balance on or before it.
     * With isMergeOffset the offset funds are left out, otherwise their isoffset flag is '1'. With
     * isTransCurrency the balances are converted into the currency of the parameters.
     */
    public static DataSet getFundDataSet(String algoKey, List<Long> orgIds, Date queryDate, Map<String, Object> paramMap,
                                         boolean isMergeOffset, boolean isTransCurrency) {
        Object[] params = new Object[orgIds.size() + 1];
        System.arraycopy(orgIds.toArray(), 0, params, 0, orgIds.size());
        params[orgIds.size()] = new java.sql.Date(queryDate.getTime());
        String marks = orgIds.isEmpty() ? "null" : String.join(",", Collections.nCopies(orgIds.size(), "?"));
        DataSet ds = DB.queryDataSet(algoKey, DBRouteConst.TMC, String.format(FUND_SQL, marks), params);
        if (isMergeOffset) {
            ds = ds.filter("isoffset = '0'");
        }
        if (isTransCurrency) {
            ds = AmountTransHelper.tranDataSetRate(ds, ((DynamicObject) paramMap.get("orgview")).getLong("id"),
                    ((DynamicObject) paramMap.get("currency")).getLong("id"), "currency",
                    new HashSet<>(Arrays.asList("valibalance", "realvalibalance", "realrestrictedamt")), queryDate);
        }
        return ds;
    }
}
