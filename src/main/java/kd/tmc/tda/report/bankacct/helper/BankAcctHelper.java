/*
 * Bank accounts of organisations (entity tda_bankacct) and their change applications (entity
 * tda_bankacctchange) for the bank account reports, with the date ranges of the change analysis.
 */
package kd.tmc.tda.report.bankacct.helper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.enums.BankAcctDateRangeEnum;
import kd.tmc.tda.common.enums.TdaFinOrgTypeEnum;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class BankAcctHelper {

    private static final String ACCT_ENTITY = "tda_bankacct";
    private static final String ACCT_FIELDS = "id, company, finorgtype, acctstyle, opendate, closedate";
    /** Key of the date range map holding the end of the query date (exclusive). */
    private static final String END_KEY = "querydate";
    /** Key of the date range map holding the first day of the earliest range. */
    private static final String MIN_KEY = "minDate";

    /** The accounts of the orgs in paramMap's allorgids that are open on the query date. */
    public static DataSet query(String algoKey, Map<String, Object> paramMap) {
        Date end = nextDay(DecisionAnlsHelper.getQueryDate(paramMap));
        QFilter filter = new QFilter("company", "in", paramMap.get("allorgids")).and("opendate", "<", end)
                .and(new QFilter("closedate", "=", null).or("closedate", ">=", end));
        return QueryServiceHelper.queryDataSet(algoKey, ACCT_ENTITY, ACCT_FIELDS, filter.toArray(), "id");
    }

    /**
     * The accounts of the orgs in paramMap's allorgids that were not closed before the earliest date
     * range of the query date: those open then, and those opened or closed within the ranges.
     */
    public static DataSet queryUncloseacct(String algoKey, Map<String, Object> paramMap) {
        Object minDate = getDateRangeMap(DecisionAnlsHelper.getQueryDate(paramMap)).get(MIN_KEY);
        QFilter filter = new QFilter("company", "in", paramMap.get("allorgids"))
                .and(new QFilter("closedate", "=", null).or("closedate", ">=", minDate));
        return QueryServiceHelper.queryDataSet(algoKey, ACCT_ENTITY, ACCT_FIELDS, filter.toArray(), "id");
    }

    /** The change applications (accountid, applydate) of the orgs' accounts made up to the query date. */
    public static DataSet getAcctChangeSet(Map<String, Object> paramMap) {
        Date end = nextDay(DecisionAnlsHelper.getQueryDate(paramMap));
        QFilter filter = new QFilter("account.company", "in", paramMap.get("allorgids")).and("applydate", "<", end);
        return QueryServiceHelper.queryDataSet("BankAcctHelper.getAcctChangeSet", "tda_bankacctchange",
                "account accountid, applydate", filter.toArray(), "id");
    }

    /**
     * The date ranges of the query date, in BankAcctDateRangeEnum order: each range's value to its
     * first day; then "querydate", the end of the query date (the next day's start, exclusive), and
     * "minDate", the first day of the earliest range.
     */
    public static Map<String, Object> getDateRangeMap(Date queryDate) {
        Map<String, Object> map = new LinkedHashMap<>();
        Date minDate = null;
        for (BankAcctDateRangeEnum range : BankAcctDateRangeEnum.values()) {
            Date start = range.getStartDate(queryDate);
            map.put(range.getValue(), start);
            minDate = minDate == null || start.before(minDate) ? start : minDate;
        }
        map.put(END_KEY, nextDay(queryDate));
        map.put(MIN_KEY, minDate);
        return map;
    }

    /** One set per date range of the map, in its order: the rows whose opDate lies in that range. */
    public static DataSet[] getDateRangeDataSets(DataSet ds, Map<String, Object> dateRangeMap) {
        BankAcctDateRangeEnum[] ranges = BankAcctDateRangeEnum.values();
        DataSet[] sets = new DataSet[ranges.length];
        for (int i = 0; i < ranges.length; i++) {
            Map<String, Object> params = new HashMap<>(2);
            params.put("startdate", dateRangeMap.get(ranges[i].getValue()));
            params.put("enddate", dateRangeMap.get(END_KEY));
            sets[i] = ds.copy().filter("opDate >= startdate and opDate < enddate", params);
        }
        return sets;
    }

    /**
     * Splits accounts by the institution categories of TdaFinOrgTypeEnum, in its order: one set per
     * category with its own type code, and last the accounts of every other type.
     */
    public static DataSet[] getAcctSetByFinOrgTypeConfigs(DataSet ds) {
        String[] filters = Arrays.stream(TdaFinOrgTypeEnum.values()).filter(t -> t != TdaFinOrgTypeEnum.OTHERACCT)
                .map(t -> "finorgtype = '" + t.getValue() + "'").toArray(String[]::new);
        return ds.splitByFilter(filters, true);
    }

    /** The non-bank accounts of the split sets in one set, those of other types under OTHERACCT. */
    public static DataSet getUnBankAcctSet(DataSet[] sets) {
        DataSet result = sets[sets.length - 1].updateField("finorgtype", "'" + TdaFinOrgTypeEnum.OTHERACCT.getValue() + "'");
        for (int i = sets.length - 2; i > 0; i--) {
            result = sets[i].union(result);
        }
        return result;
    }

    /** The items of a combo field of the bank account, by stored value, in their order. */
    public static Map<String, ValueMapItem> getEnumItemsByProperty(String property) {
        QFilter filter = new QFilter("formid", "=", ACCT_ENTITY).and("property", "=", property);
        Map<String, ValueMapItem> items = new LinkedHashMap<>();
        for (Row row : QueryServiceHelper.queryDataSet("BankAcctHelper.getEnumItemsByProperty", "bos_comboitem",
                "itemvalue, name", filter.toArray(), "seq")) {
            items.put(row.getString("itemvalue"), new ValueMapItem(row.getString("itemvalue"), new LocaleString(row.getString("name"))));
        }
        return items;
    }

    private static Date nextDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(DateUtils.getDataFormat(date, false));
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }
}
