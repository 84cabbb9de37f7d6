/*
 * Notes of organisations (entity tda_draftbill) for the note reports: the notes held at the query
 * date, the notes received or issued up to it and the receivable notes discounted up to it, with
 * their amounts in the base currency; and the terms of the query date (its month, quarter and
 * year) that the rows lie in.
 */
package kd.tmc.tda.common.helper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;

public class DraftBillDataHelper {

    private static final String BILL_ENTITY = "tda_draftbill";
    private static final String RECEIVEBILL = "receivebill";
    /** The term types of the query date, each lying in the next. */
    private static final String[] TERM_TYPES = {"month", "quarter", "year"};

    /**
     * The notes of the rptype that the orgs hold at the end of the query date and that fall due after
     * it (a note falling due is paid then): billtype, currency, amount, expiredate.
     */
    public static DataSet getBillBalanceDataSet(String algoKey, List<Long> orgIds, Date queryDate, Long baseCurrency,
                                                Long orgViewId, String rptype) {
        Date end = nextDay(queryDate);
        QFilter filter = billFilter(orgIds, rptype, end).and(new QFilter("settledate", "=", null).or("settledate", ">=", end))
                .and("expiredate", ">=", end);
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey, BILL_ENTITY, "billtype, currency, amount, expiredate",
                filter.toArray(), "id");
        return toBaseCurrency(ds, orgViewId, baseCurrency, queryDate, "amount");
    }

    /**
     * The notes of the rptype that the orgs received (registereddate) or issued (issuedate) up to the
     * query date, with the deliverer's and the receiver's names.
     */
    public static DataSet getBillAccruedDataSet(String algoKey, List<Long> orgIds, Date queryDate, Long baseCurrency,
                                                Long orgViewId, String rptype) {
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey, BILL_ENTITY,
                "billtype, currency, amount, delivername, receivername, rptype, registereddate, issuedate",
                billFilter(orgIds, rptype, nextDay(queryDate)).toArray(), "id");
        return toBaseCurrency(ds, orgViewId, baseCurrency, queryDate, "amount");
    }

    /**
     * The receivable notes that the orgs discounted up to the query date: the acceptor bank's category,
     * billtype, amount, the discount date as bizdate, the days from it to maturity, rate and interest.
     */
    public static DataSet getRecBillDiscountDataSet(String algoKey, List<Long> orgIds, Date queryDate, Long baseCurrency,
                                                    Long orgViewId) {
        Date end = nextDay(queryDate);
        QFilter filter = billFilter(orgIds, RECEIVEBILL, end).and("discountdate", "<", end);
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey, BILL_ENTITY, "acceptbankcate recbodybankcateid, "
                + "acceptbankcate.name recbodybankcatename, billtype, currency, amount, discountdate bizdate, "
                + "datediff('DAY', discountdate, expiredate) discountdays, discountrate, discountinterest",
                filter.toArray(), "id");
        return toBaseCurrency(ds, orgViewId, baseCurrency, queryDate, "amount", "discountinterest");
    }

    /**
     * The rows by the terms of the query date. The first set holds each row whose date (dateField,
     * bizdate when null) lies in a term once for every such term, with the term type in customtype; the
     * second the rows that lie in none. With untilQueryDate a term ends with the query date, otherwise
     * with its own last day.
     */
    public static DataSet[] getDateRangeDataSet(DataSet ds, Date queryDate, String dateField, boolean untilQueryDate) {
        String field = dateField == null ? "bizdate" : dateField;
        String inTerm = field + " >= termstart and " + field + " < termend";
        DataSet inTerms = null;
        Map<String, Object> params = new HashMap<>(2);
        for (String type : TERM_TYPES) {
            Calendar start = Calendar.getInstance();
            start.setTime(getTermStart(type, queryDate));
            params.put("termstart", start.getTime());
            start.add(Calendar.MONTH, "month".equals(type) ? 1 : "quarter".equals(type) ? 3 : 12);
            params.put("termend", untilQueryDate ? nextDay(queryDate) : start.getTime());
            DataSet part = ds.copy().filter(inTerm, params).addField("'" + type + "'", "customtype");
            inTerms = inTerms == null ? part : inTerms.union(part);
        }
        // the year holds the other terms: what lies outside it lies in none
        DataSet noTerm = ds.filter("not (" + inTerm + ")", params).addField("''", "customtype");
        return new DataSet[]{inTerms, noTerm};
    }

    /** The first day of the query date's term of the type (month, quarter or year). */
    private static Date getTermStart(String termType, Date queryDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(queryDate);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        if ("quarter".equals(termType)) {
            cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) / 3 * 3);
        } else if ("year".equals(termType)) {
            cal.set(Calendar.MONTH, Calendar.JANUARY);
        }
        return DateUtils.getDataFormat(cal.getTime(), false);
    }

    private static QFilter billFilter(List<Long> orgIds, String rptype, Date end) {
        String dateField = RECEIVEBILL.equals(rptype) ? "registereddate" : "issuedate";
        return new QFilter("company", "in", orgIds).and("rptype", "=", rptype).and(dateField, "<", end);
    }

    /** Converts the fields into the base currency; without one, into that of the org view's root org. */
    private static DataSet toBaseCurrency(DataSet ds, Long orgViewId, Long baseCurrency, Date date, String... fields) {
        Long target = baseCurrency;
        if (target == null) {
            DynamicObject root = BusinessDataServiceHelper.loadSingle(Long.valueOf(TmcOrgDataHelper.getOrgRootId(orgViewId)), "bos_org");
            target = root.getDynamicObject("basecurrency").getLong("id");
        }
        return AmountTransHelper.tranDataSetRate(ds, orgViewId, target, "currency", new HashSet<>(Arrays.asList(fields)), date);
    }

    private static Date nextDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return DateUtils.getDataFormat(cal.getTime(), false);
    }
}
