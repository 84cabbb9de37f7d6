/*
 * Settlement records of organisations (entity tda_settledetail) for the settlement reports: the bank
 * transaction details of a day, their daily summaries, and the big-amount records of pay bills, receipt
 * bills and bank transaction details (threshold in tda_bigamountset).
 */
package kd.tmc.tda.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;

public class SettleDataHelper {

    /** Entity name of the bank transaction details, the rows that count as account flows. */
    private static final String TRANS_DETAIL = "bei_transdetail";

    private static final String DETAIL_SQL = "select d.org company, d.currency, d.region arearange, "
            + "d.creditamount, d.debitamount from tda_settledetail d "
            + "where d.entityname = ? and d.bizdate = ? and d.org in (%s)";

    private static final String SUMMARY_SQL = "select d.org, o.name org_name, d.currency, d.region arearange, d.bizdate, "
            + "sum(case when d.creditamount <> 0 then 1 else 0 end) creditcount, "
            + "sum(case when d.creditamount = 0 then 1 else 0 end) debitcount, "
            + "sum(d.creditamount) creditamount, sum(d.debitamount) debitamount "
            + "from tda_settledetail d left join bos_org o on o.id = d.org "
            + "where d.entityname = ? and d.bizdate >= ? and d.bizdate <= ? and d.org in (%s) "
            + "and ((d.creditamount <> 0 and d.debitamount = 0) or (d.debitamount <> 0 and d.creditamount = 0)) "
            + "group by d.org, o.name, d.currency, d.region, d.bizdate";

    private static final String BIG_AMOUNT_SQL = "select d.billno, o.name orgname, d.org orgid, d.oppname, d.region, "
            + "d.currency, c.name currencyname, d.creditamount, d.debitamount, "
            + "case when d.creditamount <> 0 then 'in_flow' when d.debitamount <> 0 then 'out_flow' end moneyflow, "
            + "d.bizdate, d.usage, d.entityname, d.creditamount + d.debitamount bigamt "
            + "from tda_settledetail d left join bos_org o on o.id = d.org left join bd_currency c on c.id = d.currency "
            + "where d.bizdate <= ? and d.org in (%s) order by d.bizdate desc, d.id";

    /** Months back from the query date of each date range of the big-amount reports. */
    private static final Map<String, Integer> RANGE_MONTHS = new LinkedHashMap<>();

    static {
        RANGE_MONTHS.put("one_month", 1);
        RANGE_MONTHS.put("three_month", 3);
        RANGE_MONTHS.put("six_month", 6);
        RANGE_MONTHS.put("one_year", 12);
    }

    /**
     * The bank transaction details of the orgs on the query date: company, currency, areaRange and
     * creditamount (in) and debitamount (out) in the base currency. queryType names the query.
     */
    public static DataSet queryTransDetail(String algoKey, Long orgViewId, Long baseCurrencyId, Date queryDate,
                                           List<Long> orgIds, String queryType) {
        Date day = DateUtils.getDataFormat(queryDate, false);
        DataSet ds = query(algoKey + queryType, DETAIL_SQL, orgIds, TRANS_DETAIL, new java.sql.Date(day.getTime()));
        return toBaseCurrency(ds, orgViewId, baseCurrencyId, day);
    }

    /**
     * The daily summaries of the orgs' bank transaction details from the first day of the query date's
     * year to the query date: org, org_name, currency, areaRange, bizdate, the counts of inflows
     * (creditcount) and outflows (debitcount) and the amounts in the base currency. As in the day's
     * details, a flow has one side only: rows with both amounts or neither are left out.
     */
    public static DataSet queryTransDetailsSummary(String algoKey, Long orgViewId, Long baseCurrencyId,
                                                   List<Long> orgIds, Date queryDate) {
        Date day = DateUtils.getDataFormat(queryDate, false);
        Calendar yearStart = Calendar.getInstance();
        yearStart.setTime(day);
        yearStart.set(Calendar.DAY_OF_YEAR, 1);
        DataSet ds = query(algoKey, SUMMARY_SQL, orgIds, TRANS_DETAIL, new java.sql.Date(yearStart.getTimeInMillis()),
                new java.sql.Date(day.getTime()));
        return toBaseCurrency(ds, orgViewId, baseCurrencyId, day);
    }

    /**
     * The big-amount records of the orgs up to the query date, latest first: those whose amount, converted
     * into the currency of tda_bigamountset, reaches its amount (every record when none is set). Amounts
     * stay in the record's currency; moneyflow is in_flow or out_flow and entityname the source bill.
     */
    public static DataSet queryBigAmtSet(String algoKey, Long orgViewId, List<Long> orgIds, Date queryDate) {
        Date day = DateUtils.getDataFormat(queryDate, false);
        DataSet ds = query(algoKey, BIG_AMOUNT_SQL, orgIds, new java.sql.Date(day.getTime()));
        DynamicObject set = BusinessDataServiceHelper.loadSingle("tda_bigamountset", "amount, currency", new QFilter[0]);
        if (set != null && set.getBigDecimal("amount") != null && set.getDynamicObject("currency") != null) {
            ds = AmountTransHelper.tranDataSetRate(ds, orgViewId, set.getDynamicObject("currency").getLong("id"),
                    "currency", Collections.singleton("bigamt"), day);
            ds = ds.filter("bigamt >= threshold", Collections.singletonMap("threshold", set.getBigDecimal("amount")));
        }
        return ds.removeFields("bigamt");
    }

    /**
     * The filter of a date range ending on the query date ("one_month", "three_month", "six_month" or
     * "one_year") on bizdate; the values it names are put into dateParamsMap.
     */
    public static String getFilterDateStr(Date queryDate, String dateRange, Map<String, Object> dateParamsMap) {
        Integer months = RANGE_MONTHS.get(dateRange);
        if (months == null) {
            throw new KDBizException(ResManager.loadKDString("不支持的日期范围：{0}", "SettleDataHelper_0",
                    "tmc-tda-report", dateRange));
        }
        Calendar start = Calendar.getInstance();
        start.setTime(DateUtils.getDataFormat(queryDate, false));
        start.add(Calendar.MONTH, -months);
        dateParamsMap.put(dateRange + "_begin", start.getTime());
        dateParamsMap.put(dateRange + "_end", queryDate);
        return "bizdate > " + dateRange + "_begin and bizdate <= " + dateRange + "_end";
    }

    /** The date ranges of getFilterDateStr with their names, shortest first. */
    public static Map<String, String> getDateRanges() {
        Map<String, String> ranges = new LinkedHashMap<>();
        ranges.put("one_month", ResManager.loadKDString("近一月", "SettleDataHelper_1", "tmc-tda-report", new Object[0]));
        ranges.put("three_month", ResManager.loadKDString("近三月", "SettleDataHelper_2", "tmc-tda-report", new Object[0]));
        ranges.put("six_month", ResManager.loadKDString("近六月", "SettleDataHelper_3", "tmc-tda-report", new Object[0]));
        ranges.put("one_year", ResManager.loadKDString("近一年", "SettleDataHelper_4", "tmc-tda-report", new Object[0]));
        return ranges;
    }

    private static DataSet query(String algoKey, String sql, List<Long> orgIds, Object... params) {
        List<Object> values = new ArrayList<>(Arrays.asList(params));
        values.addAll(orgIds);
        String marks = orgIds.isEmpty() ? "null" : String.join(",", Collections.nCopies(orgIds.size(), "?"));
        return DB.queryDataSet(algoKey, DBRouteConst.TMC, String.format(sql, marks), values.toArray());
    }

    /**
     * Converts creditamount and debitamount into the base currency; without one, into the base currency
     * of the org view's root org.
     */
    private static DataSet toBaseCurrency(DataSet ds, Long orgViewId, Long baseCurrencyId, Date date) {
        Long target = baseCurrencyId;
        if (target == null) {
            DynamicObject root = BusinessDataServiceHelper.loadSingle(Long.valueOf(TmcOrgDataHelper.getOrgRootId(orgViewId)), "bos_org");
            target = root.getDynamicObject("basecurrency").getLong("id");
        }
        return AmountTransHelper.tranDataSetRate(ds, orgViewId, target, "currency",
                new HashSet<>(Arrays.asList("creditamount", "debitamount")), date);
    }
}
