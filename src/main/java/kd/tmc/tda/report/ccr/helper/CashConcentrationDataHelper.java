/*
 * Cash concentration: the funds of organisations collected into the group's accounts and the funds that
 * could be collected (entity tda_cashconcentration), per account, with the country and city of the
 * account's bank, at each term of the concentration reports.
 */
package kd.tmc.tda.report.ccr.helper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.IPageCache;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class CashConcentrationDataHelper {

    /** The page cache key and parameter of the term a concentration page shows (yyyy-MM-dd). */
    private static final String CCR_DATE = "ccrdate";

    private static final String CCR_SQL = "select f.currency, f.collectamount, f.collectableamount, "
            + "c.name countryname, t.name cityname, f.isoffset "
            + "from tda_cashconcentration f left join bd_country c on c.id = f.country "
            + "left join bd_admindivision t on t.id = f.city "
            + "where f.company in (%s) and f.bizdate = (select max(g.bizdate) from tda_cashconcentration g "
            + "where g.account = f.account and g.bizdate <= ?)";

    /**
     * The concentration rows of the orgs at each term of the query date, the month ends before it and
     * the query date itself (as DecisionAnlsHelper.getDateDateSet lists them): each account's latest row
     * on or before the term's date, with the date as text (yyyy-MM-dd) in term. Fields currency,
     * collectamount, collectableamount, countryname, cityname, isoffset and term; with isTransCurrency
     * the amounts are converted into the currency of the parameters at the rate of the term's date.
     */
    public static DataSet getFundDataSet(String algoKey, List<Long> orgIds, Date queryDate, Map<String, Object> paramMap,
                                         boolean isTransCurrency) {
        String marks = orgIds.isEmpty() ? "null" : String.join(",", Collections.nCopies(orgIds.size(), "?"));
        Object[] params = new Object[orgIds.size() + 1];
        System.arraycopy(orgIds.toArray(), 0, params, 0, orgIds.size());
        DataSet result = null;
        DataSet dates = DecisionAnlsHelper.getDateDateSet(queryDate);
        for (String term : DecisionCommonHelper.getFieldValues(dates, "datestring", String.class)) {
            params[orgIds.size()] = java.sql.Date.valueOf(term);
            DataSet ds = DB.queryDataSet(algoKey, DBRouteConst.TMC, String.format(CCR_SQL, marks), params);
            if (isTransCurrency) {
                ds = AmountTransHelper.tranDataSetRate(ds, ((DynamicObject) paramMap.get("orgview")).getLong("id"),
                        ((DynamicObject) paramMap.get("currency")).getLong("id"), "currency",
                        new HashSet<>(Arrays.asList("collectamount", "collectableamount")), java.sql.Date.valueOf(term));
            }
            ds = ds.addField(DecisionCommonHelper.stringFormat(term), "term");
            result = result == null ? ds : result.union(ds);
        }
        return result;
    }

    /**
     * The filter of the rows a page shows: those of the term chosen on the page (ccrdate in its page
     * cache, else in the parameters, as yyyy-MM-dd text or a date), or of every term when none is chosen.
     */
    public static String getFilterStringFromPageCache(IPageCache pageCache, Map<String, Object> filterParam) {
        Object term = pageCache == null ? null : pageCache.get(CCR_DATE);
        if (EmptyUtil.isEmpty(term) && filterParam != null) {
            term = filterParam.get(CCR_DATE);
        }
        if (term instanceof Date) {
            term = new SimpleDateFormat("yyyy-MM-dd").format((Date) term);
        }
        return EmptyUtil.isEmpty(term) ? "term is not null" : "term = " + DecisionCommonHelper.stringFormat(term.toString());
    }
}
