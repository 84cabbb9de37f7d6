/*
 * Interest-bearing financing of organisations (entity tda_findebt) for the financing reports.
 */
package kd.tmc.tda.common.helper;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.AmountTransHelper;

public class FinanceDataHelper {

    private static final String FINANCE_SQL = "select d.org, d.financetype, d.sourcetype, d.isequity, d.currency, "
            + "c.number currencynumber, d.amount repayamount, d.startintdate, d.term, d.loanrate, d.interesttype, "
            + "d.region, d.creditortype, d.creditor, d.creditor is null isoutgroup, d.bankcate, b.name bankcatename "
            + "from tda_findebt d left join bd_currency c on c.id = d.currency left join bd_bankcate b on b.id = d.bankcate "
            + "where d.org in (%s) and d.startintdate <= ? and (d.repaydate is null or d.repaydate > ?)";

    /**
     * The financing of the orgs outstanding on the date: repayamount is the principal converted into the
     * currency (the org view's base currency when it is null), currency and currencynumber stay the financing's
     * own. Company loans count as other financing unless TdaParameterHelper.getFinCompanyFlag is on.
     * isoutgroup is true when the creditor is no org of the group; rowoffset and coloffset are the
     * consolidation offsets of MergeOffsetHandler within the orgs.
     */
    public static DataSet getFinanceDataSet(String algoKey, List<Long> orgIds, Date date, Long currencyId,
                                            Long orgViewId, Long orgId) {
        Object[] params = new Object[orgIds.size() + 2];
        System.arraycopy(orgIds.toArray(), 0, params, 0, orgIds.size());
        params[orgIds.size()] = new java.sql.Date(date.getTime());
        params[orgIds.size() + 1] = params[orgIds.size()];
        String marks = orgIds.isEmpty() ? "null" : String.join(",", Collections.nCopies(orgIds.size(), "?"));
        DataSet ds = DB.queryDataSet(algoKey, DBRouteConst.TMC, String.format(FINANCE_SQL, marks), params);
        if (!TdaParameterHelper.getFinCompanyFlag()) {
            ds = ds.updateField("financetype", "case when financetype = 2 then 3 else financetype end");
        }
        Long targetCurrency = currencyId != null ? currencyId : AmountTransHelper.getBaseCurrency(orgViewId);
        ds = AmountTransHelper.tranDataSetRate(ds, orgViewId, targetCurrency, "currency",
                Collections.singleton("repayamount"), date);
        return MergeOffsetHandler.handleOffset(ds, orgViewId, orgIds);
    }
}
