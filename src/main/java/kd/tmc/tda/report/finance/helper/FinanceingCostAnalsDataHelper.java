/*
 * Builds the financing-cost analysis datasets. For twelve month points ending at the query date,
 * it loads non-equity financing rows of the selected organization and its subordinates. It tags
 * those rows as ALL, CurrentYear and CurrentMonth slices, then sums repayment amount and amount ×
 * loan rate per financing type, currency, term bucket or bank category. getMonthData is the entry
 * point: it walks the month rows from getDateDateSet, widens or narrows each month through
 * unionFilterData, buckets terms with handleDataSet when needed, then hands off to
 * getGroupByDataSet. A non-empty searchParam takes the report path (getRepdataSet, one column
 * group per category); an empty one takes the chart path (getQingRptDataSet), where addEmptyRow
 * pads missing month and category combinations with zero rows.
 */
package kd.tmc.tda.report.finance.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.CurrencyTypeEnum;
import kd.tmc.tda.common.enums.FinanceStatisticTypeEnum;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.common.helper.MergeOffsetHandler;
import kd.tmc.tda.common.helper.TdaParameterHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description: 融资成本分析报表取数工具类
 */
public class FinanceingCostAnalsDataHelper {

    /**
     * Static-only helper; the private constructor keeps it from being instantiated.
     */
    private FinanceingCostAnalsDataHelper(){}
    public static final String RPTCOLSTR = "RPTCOLSTR";
    public static final String DATE_STR = "dateStr";
    public static final String BIZDATE = "bizdate";
    public static final String TMC_TDA_REPORT = "tmc-tda-report";
    public static final String DISPLAY_TYPE = "displayType";
    public static final String CUSTOM_TYPE = "customtype";
    public static final String SEARCH_PARAM = "param";
    /**
     * The three SEARCH_PARAM_* values are both the accepted searchParam arguments and the literal
     * values written into the param column, which unionFilterData and addEmptyRow compare against.
     */
    public static final String SEARCH_PARAM_ALL = "ALL";
    public static final String SEARCH_PARAM_CURRENTYEAR = "CurrentYear";
    public static final String SEARCH_PARAM_CURRENTMONTH = "CurrentMonth";
    public static final String FINANCEINGTYPE = "financeingtype";
    public static final String FINANCEINGCURRENCY = "financeingcurrency";
    public static final String FINANCEINGTERM = "financeingterm";
    public static final String FINANCEINGBANK = "financeingbank";
    public static final String ORG = "org";
    public static final String LOANRATE = "loanrate";
    public static final String MONTHSTR = "month";

    /**
     * 还款金额
     */
    private static final String REPAYAMOUNT = "repayamount";

    /**
     * 期限
     */
    private static final String TERM = "term";

    /**
     * 银行类别
     */
    private static final String BANKCATE = "bankcate";

    /**
     * 银行类别名称
     */
    private static final String BANKCATENAME = "bankcatename";

    /**
     * 币别编号
     */
    private static final String CURRENCYNUMBER = "currencynumber";

    /**
     * 开始计息日期
     */
    private static final String START_INT_DATE = "startintdate";

    /**
     * 融资类型编号
     */
    private static final String FINANCETYPE = "financetype";

    /**
     * 查询参数名称
     */
    private static final String PARAMNAME = "paramname";

    /**
     * 期限区间名称
     */
    private static final String DATARANGE = "datarange";

    /**
     * 期限区间序号
     */
    private static final String DATARANGENUMBER = "datarangenumber";

    /**
     * 还款金额与利率的乘积
     */
    private static final String REPAYRATEAMOUNT = "repayrateamount";

    /**
     * 融资类型名称
     */
    private static final String FINANCETYPENAME = "financetypename";

    /**
     * Reads orgview, org, basecurrency and the optional top from paramMap, stacks twelve monthly
     * snapshots of financing data and returns them grouped by displayType. groupby supplies the
     * leading group-by columns. An empty searchParam means chart mode with all three slices; a
     * non-empty one means report mode restricted to that slice.
     */
    public static DataSet getMonthData(Map<String, Object> paramMap,
                                       String displayType,
                                       String[] groupby, String searchParam) {

        // orgview and org must be present as DynamicObjects; a missing entry throws
        // NullPointerException here.
        Long orgviewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        List<Long> orgIds = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgviewId, Collections.singletonList(orgId), true);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        // top matters only for the bank display, where it caps how many bank categories
        // addEmptyRow keeps; it defaults to 6 and must be stored as an Integer for the cast to
        // work.
        int top = paramMap.containsKey("top") ? (int) paramMap.get("top") : 6;
        DataSet financeDataSet = null;
        DataSet dateDateSet = getDateDateSet(queryDate);
        // The loop below consumes dateDateSet, and addEmptyRow iterates the month rows again
        // later, so an unread copy is taken first.
        DataSet dateDateSetForAddEmptyRow = dateDateSet.copy();
        while (dateDateSet.hasNext()) {
            Row row = dateDateSet.next();
            Date date = row.getDate("dateTime");
            // In report mode the column offset is kept out of repayamount because
            // getDataSetByFinanceList sums coloffset into separate *coloffset columns; in chart
            // mode both row and column offsets are folded straight into the amount.
            String[] amountCol = StringUtils.isNotEmpty(searchParam) ? new String[]{REPAYAMOUNT, MergeOffsetHandler.ROW_OFFSET_FIELDNAME} :
                    new String[]{REPAYAMOUNT, MergeOffsetHandler.ROW_OFFSET_FIELDNAME, MergeOffsetHandler.COL_OFFSET_FIELDNAME};
            // Each month point gets its own snapshot at that date, with equity rows dropped and
            // constant columns appended: dateStr and month from the month row, bizdate, param
            // 'ALL' with its display name, and repayrateamount. Because updateField runs before
            // addFields, repayrateamount uses the offset-adjusted amount, e.g. amount 100 with
            // offset -20 at rate 5 gives 400.
            DataSet monthFinanceDataSet = FinanceDataHelper.getFinanceDataSet(FinanceingCostAnalsDataHelper.class.getName(), orgIds, date, baseCurrency, orgviewId, orgId)
                    .filter("isequity = false")
                    .select(new String[]{ORG, REPAYAMOUNT, MergeOffsetHandler.ROW_OFFSET_FIELDNAME, MergeOffsetHandler.COL_OFFSET_FIELDNAME,
                            LOANRATE, CURRENCYNUMBER, FINANCETYPE, START_INT_DATE, TERM, BANKCATE, BANKCATENAME})
                    .updateField(REPAYAMOUNT, String.join("+", amountCol))
                    .addFields(
                            new String[]{"'" + row.getString(DATE_STR) + "'", row.getString(MONTHSTR),
                                    "to_date('" + DateUtils.formatString(date, "yyyy-MM-dd") + "', 'yy-MM-dd')",
                                    "'" + SEARCH_PARAM_ALL + "'", "'" + FinanceStatisticTypeEnum.ALL.getName() + "'","repayamount * loanrate"},
                            new String[]{DATE_STR, MONTHSTR, BIZDATE, SEARCH_PARAM, PARAMNAME,"repayrateamount"});
            // Report mode narrows the month to one slice; chart mode appends CurrentYear and
            // CurrentMonth copies beside the ALL rows.
            monthFinanceDataSet = unionFilterData(searchParam, date, monthFinanceDataSet);
            if (financeDataSet != null) {
                // Months are stacked by union, so the result holds rows for all twelve month
                // points, told apart by dateStr.
                financeDataSet = financeDataSet.union(monthFinanceDataSet);
            } else {
                financeDataSet = monthFinanceDataSet;
            }
        }
        // isrpt also decides whether term bucket labels come out localized or as column keys.
        boolean isrpt = StringUtils.isNotEmpty(searchParam);
        // Both grouping paths read datarangenumber for the term display, and that column only
        // exists after handleDataSet has run.
        if (FINANCEINGTERM.equals(displayType) && financeDataSet != null) {
            financeDataSet = handleDataSet(financeDataSet, isrpt);
        }
        financeDataSet = getGroupByDataSet(displayType, groupby, financeDataSet, isrpt, dateDateSetForAddEmptyRow, top);
        return financeDataSet;
    }

    /**
     * 按期限区间对数据进行分类
     */
    private static DataSet handleDataSet(DataSet ds, boolean isChangeChines) {
        // Two placeholder columns give every bucket slice the final row layout before updateFields
        // fills in their values.
        ds = ds.addFields(new String[]{"''", "0"}, new String[]{DATARANGE, DATARANGENUMBER});
        List<String> dataRangeList = FinanceingCostAnalsDataHelper.getDataRangeList(isChangeChines);
        RowMeta rowMeta = ds.getRowMeta();
        // Starts from an empty dataset with the same layout and unions one filtered slice per
        // bucket onto it; rows with a null term match no bucket and are dropped.
        DataSet resultDataSet = DecisionAnlsHelper.createEmptyDataSet(rowMeta.getFieldNames(), rowMeta.getDataTypes());
        for (int i = 0, len = dataRangeList.size(); i < len; i++) {
            // Each bucket filters its own copy so ds stays available for the next bucket, while
            // the last bucket uses ds directly since nothing reads it afterwards. The slice is
            // then stamped with the bucket label and its index, e.g. the third bucket gets
            // datarangenumber 2.
            DataSet filterDs = filterDataSet(i == len - 1 ? ds : ds.copy(), dataRangeList, i).
                    updateFields(new String[]{DATARANGE, DATARANGENUMBER}, new String[]{"'" + dataRangeList.get(i) + "'", i + ""});
            if (resultDataSet == null) {
                resultDataSet = filterDs;
            } else {
                resultDataSet = resultDataSet.union(filterDs);
            }
        }
        return resultDataSet;
    }

    /**
     * 根据期限进行数据筛选
     */
    private static DataSet filterDataSet(DataSet ds, List<String> dataRangeList, int count) {
        return ds.filter(buildFilter(dataRangeList, count));
    }


    /**
     * 构建过滤条件：只保留期限落在第count个期限区间的行
     */
    private static FilterFunction buildFilter(List<String> dataRangeList, int count) {
        // The filter recomputes the bucket for every row and keeps the row only when its label
        // equals the count-th label, so with distinct labels each non-null term lands in exactly
        // one bucket.
        return new FilterFunction() {
            @Override
            public boolean test(Row row) {
                String term = row.getString(TERM);
                if (term != null) {
                    return getDataRangeByTerm(term, dataRangeList).equals(dataRangeList.get(count));
                }
                return false;
            }
        };
    }

    /**
     * 根据期限（如1y6m、6m、30d）获取所属期限区间
     */
    private static String getDataRangeByTerm(String term, List<String> dataRangeList) {
        // Terms are a number followed by y, m and/or d; an empty term goes to the last bucket
        // (index 5). The list must hold at least six entries because indexes 0 to 5 are read.
        if (EmptyUtil.isEmpty(term)) {
            return dataRangeList.get(5);
        }
        int indexYear = term.indexOf("y");
        int indexMonth = term.indexOf("m");
        int indexDay = term.indexOf("d");
        String result;
        // isContainMonthDay marks a year term that also carries months or days, which pushes a
        // boundary year into the next bucket.
        boolean isContainMonthDay = indexMonth > 0 || indexDay > 0;
        // indexYear > 0 requires at least one character before 'y'; the year is parsed from that
        // prefix, and a non-numeric prefix throws NumberFormatException.
        if (indexYear > 0) {
            int year = Integer.parseInt(term.substring(0, indexYear));
            // A bare "1y" falls into the 6-months-to-1-year bucket (index 1), while "1y6m" exceeds
            // a year and goes to index 2.
            if (year == 1) {
                result = dataRangeList.get(2);
                if (!isContainMonthDay) {
                    result = dataRangeList.get(1);
                }
            } else if (1 < year && year <= 3) {
                result = dataRangeList.get(2);
                if (year == 3 && isContainMonthDay) {
                    result = dataRangeList.get(3);
                }
            } else if (3 < year && year <= 5) {
                result = dataRangeList.get(3);
                if (year == 5 && isContainMonthDay) {
                    result = dataRangeList.get(4);
                }
            } else if (5 < year && year <= 10) {
                result = dataRangeList.get(4);
                if (year == 10 && isContainMonthDay) {
                    result = dataRangeList.get(5);
                }
            } else {
                // Any other year count, either above 10 or zero, lands in the last bucket.
                result = dataRangeList.get(5);
            }
        } else if (indexMonth < 0) {
            result = dataRangeList.get(0);
        } else {
            // For month-only terms, up to six months go to index 0, "6m15d" crosses into index 1,
            // and larger month counts go to index 1. The month is parsed from the text before 'm',
            // so 'm' must be the first unit.
            int month = Integer.parseInt(term.substring(0, indexMonth));
            if (month <= 6) {
                result = dataRangeList.get(0);
                if (month == 6 && indexDay > 0) {
                    result = dataRangeList.get(1);
                }
            } else {
                result = dataRangeList.get(1);
            }
        }
        return result;
    }

    /**
     * Slices one month's rows by start-of-interest date. The year window runs from the first day
     * of date's year up to date itself, not to year end; the month window covers the whole
     * calendar month of date.
     */
    public static DataSet unionFilterData(String searchParam, Date date, DataSet monthFinanceDataSet) {
        Date currentYearFirst = DateUtils.getFirstYearDate(date);
        Date currentYearLast = date;
        Date currentMonthFirst = DateUtils.getFirstDayOfMonth(date);
        Date currentMonthLast = DateUtils.getLastDayOfMonth(date);
        Map<String, Object> params = new HashMap<>(8);
        // In report mode ALL leaves the month untouched, while CurrentYear or CurrentMonth filters
        // to its window and relabels param and paramname so the later group-by keeps the slice
        // apart.
        if (StringUtils.isNotEmpty(searchParam)) {
            if (!SEARCH_PARAM_ALL.equals(searchParam)) {
                if (searchParam.equals(SEARCH_PARAM_CURRENTYEAR)) {
                    params.put("start", currentYearFirst);
                    params.put("end", currentYearLast);
                } else if (searchParam.equals(SEARCH_PARAM_CURRENTMONTH)) {
                    params.put("start", currentMonthFirst);
                    params.put("end", currentMonthLast);
                }
                monthFinanceDataSet = monthFinanceDataSet.filter(START_INT_DATE + " >= start and " + START_INT_DATE + " <= end", params)
                        .updateField(PARAMNAME, getParamName(searchParam))
                        .updateField(SEARCH_PARAM, "'" + searchParam + "'");
            }
        } else {
            // In chart mode the ALL rows are kept and relabelled copies for the year and month
            // windows are unioned on, so one source row can appear under several param values.
            params.put("currentYearFirst", currentYearFirst);
            params.put("currentYearLast", currentYearLast);
            DataSet currentYearDataSet = monthFinanceDataSet.copy().filter(START_INT_DATE + " >= currentYearFirst and " +
                            START_INT_DATE + " <= currentYearLast", params)
                    .updateField(SEARCH_PARAM, "'" + SEARCH_PARAM_CURRENTYEAR + "'")
                    .updateField(PARAMNAME, getParamName(SEARCH_PARAM_CURRENTYEAR));
            params.put("currentMonthFirst", currentMonthFirst);
            params.put("currentMonthLast", currentMonthLast);
            DataSet currentMonthDataSet = monthFinanceDataSet.copy().filter(START_INT_DATE + " >= currentMonthFirst and " +
                            START_INT_DATE + " <= currentMonthLast", params)
                    .updateField(SEARCH_PARAM, "'" + SEARCH_PARAM_CURRENTMONTH + "'")
                    .updateField(PARAMNAME, getParamName(SEARCH_PARAM_CURRENTMONTH));
            monthFinanceDataSet = monthFinanceDataSet.union(currentYearDataSet);
            monthFinanceDataSet = monthFinanceDataSet.union(currentMonthDataSet);
        }
        return monthFinanceDataSet;
    }

    /**
     * Returns a quoted literal ready to use as an updateField expression; any type other than
     * CurrentYear maps to the month name.
     */
    private static String getParamName(String type) {
        if (SEARCH_PARAM_CURRENTYEAR.equals(type)) {
            return "'" + FinanceStatisticTypeEnum.YEAR.getName() + "'";
        } else {
            return "'" + FinanceStatisticTypeEnum.MONTH.getName() + "'";
        }
    }
    /**
     * Dispatches on isrpt; a null financeDataSet is passed through unchanged.
     */
    private static DataSet getGroupByDataSet(String displayType, String[] groupby, DataSet financeDataSet, boolean isrpt, DataSet dateDateSet, int top) {
        if (financeDataSet != null) {
                if (isrpt) {
                    financeDataSet = getRepdataSet(financeDataSet, displayType, groupby);
                } else {
                    financeDataSet = getQingRptDataSet(financeDataSet, displayType, groupby, dateDateSet, top);
                }
        }
        return financeDataSet;
    }

    /**
     * 合并行算法
     */
    private static DataSet getRepdataSet(DataSet financeDataSet, String displayType, String[] groupby) {
        // Currency rows get a sort index (CNY 0, USD 1, HKD 2, anything else 3) stored in
        // financeingcurrency. That index picks the column prefix from the list below, so the list
        // order must match the case expression.
        if (FINANCEINGCURRENCY.equals(displayType)) {
            String expr = "case when currencynumber = '" + CurrencyTypeEnum.CNY.getNumber() + "' then 0 "
                    + "when currencynumber = '" + CurrencyTypeEnum.USD.getNumber() + "' then 1 "
                    + "when currencynumber = '" + CurrencyTypeEnum.HKD.getNumber() + "' then 2 "
                    + "when (currencynumber != '" + CurrencyTypeEnum.CNY.getNumber() + "' and currencynumber != '" + CurrencyTypeEnum.USD.getNumber()
                    + "' and currencynumber != '" + CurrencyTypeEnum.HKD.getNumber() + "') then 3 end";
            financeDataSet = financeDataSet.addField(expr, FINANCEINGCURRENCY);
            List<String> financeCurrencyList = Arrays.asList("cny", "usd", "hkd", "other");
            financeDataSet = getDataSetByFinanceList(financeDataSet, financeCurrencyList, FINANCEINGCURRENCY, groupby);
        } else if (FINANCEINGTERM.equals(displayType)) {
            // Term buckets reuse datarangenumber from handleDataSet, so this list must keep the
            // same order as getDataRangeList's keys.
            List<String> financeTermList = Arrays.asList("insixmonth", "sixtotwelvemonth", "onetothreeyear", "threetofiveyear", "fivetotenyear", "overtenyear");
            financeDataSet = getDataSetByFinanceList(financeDataSet, financeTermList, "datarangenumber", groupby);
        } else {
            // The default branch relies on financetype already holding an index from 0 to 3 that
            // matches bank, bond, company and other.
            List<String> financeTypeList = Arrays.asList("bank", "bond", "company", "other");
            financeDataSet = getDataSetByFinanceList(financeDataSet, financeTypeList, FINANCETYPE, groupby);
        }
        return financeDataSet;

    }

    /**
     * 合并行算法
     */
    private static DataSet getDataSetByFinanceList(DataSet financeDataSet, List<String> financetypelist, String financeingnumber, String[] groupby) {
        // Only category indexes that actually occur get columns; e.g. with no HKD rows, no hkd*
        // columns appear in the result. An index beyond the list size makes get throw
        // IndexOutOfBoundsException.
        List<Integer> financeTypes = getFinanceTypes(financeDataSet, financeingnumber);
        // param and paramname join the group-by so the ALL, CurrentYear and CurrentMonth slices
        // are summed separately.
        GroupbyDataSet groupbyDataSet = financeDataSet.groupBy(ArrayUtils.addAll(groupby, new String[]{SEARCH_PARAM, PARAMNAME}));
        for (Integer typeInt : financeTypes) {
            // Each present index gets four conditional sums; rows of other categories give null in
            // the case expression and add nothing. Under the currency display, index 1 yields
            // usdrateamount, usdamount, usdamountcoloffset and usdrateamountcoloffset.
            groupbyDataSet.sum("case when " + financeingnumber + " = " + typeInt + " then " + REPAYAMOUNT + " * " + LOANRATE + " end", financetypelist.get(typeInt) + "rateamount")
                    .sum("case when " + financeingnumber + " = " + typeInt + " then " + REPAYAMOUNT + " end", financetypelist.get(typeInt) + "amount")
                    .sum("case when " + financeingnumber + " = " + typeInt + " then coloffset end", financetypelist.get(typeInt) + "amountcoloffset")
                    .sum("case when " + financeingnumber + " = " + typeInt + " then coloffset * " + LOANRATE + " end", financetypelist.get(typeInt) + "rateamountcoloffset");
        }
        // The avasum* columns total all categories together; avasumrateamount divided by
        // avasumamount is the amount-weighted average rate.
        groupbyDataSet.sum(REPAYAMOUNT + " * " + LOANRATE + " end ", "avasumrateamount")
                .sum(REPAYAMOUNT, "avasumamount")
                .sum(MergeOffsetHandler.COL_OFFSET_FIELDNAME, "avasumamountcoloffset")
                .sum(MergeOffsetHandler.COL_OFFSET_FIELDNAME + " * " + LOANRATE, "avasumrateamountcoloffset");
        return groupbyDataSet.finish();
    }

    /**
     * 获取融资类型编号
     */
    private static List<Integer> getFinanceTypes(DataSet ds, String type) {
        // Collects the distinct non-null integer values of the given column from a copy, which
        // leaves ds readable for the caller.
        List<Integer> financeTypes = new ArrayList<>(6);
        DataSet copy = null;
        try {
            copy = ds.copy().groupBy(new String[]{type}).finish();
            while (copy.hasNext()) {
                Row row = copy.next();
                Integer financeType = row.getInteger(type);
                if (financeType != null) {
                    financeTypes.add(financeType);
                }
            }
            return financeTypes;
        } finally {
            if (copy != null) {
                copy.close();
            }
        }
    }

    /**
     * 插件中算法
     */
    private static DataSet getQingRptDataSet(DataSet financeDataSet, String displayType, String[] groupby, DataSet dateDateSet, int top) {
        // For the financing type display, amounts are summed per group, missing combinations are
        // padded, and names are added for indexes 0 to 3; any other index gets a null name.
        if (FINANCEINGTYPE.equals(displayType)) {
            financeDataSet = financeDataSet.groupBy(ArrayUtils.addAll(groupby, new String[]{SEARCH_PARAM, PARAMNAME}))
                    .sum("repayrateamount")
                    .sum(REPAYAMOUNT).finish();
            // Types are taken after grouping, so zero rows are only added for types that occur in
            // at least one month.
            List<Integer> financeTypes = getFinanceTypes(financeDataSet, FINANCETYPE);
            // Names are added after padding so the zero rows receive names as well.
            financeDataSet = addEmptyRow(dateDateSet, financeDataSet, financeTypes, FINANCETYPE, top);
            String expr = "case when financetype = 0 then '%1$s' when financetype = 1 then '%2$s' when financetype = 2 then '%3$s' when financetype = 3 then '%4$s' end";
            financeDataSet = financeDataSet.addField(String.format(expr,
                    ResManager.loadKDString("银行借款", "FinanceingCostAnalsDataHelper_29", TMC_TDA_REPORT, new Object[0]),
                    ResManager.loadKDString("债券发行", "FinanceingCostAnalsDataHelper_30", TMC_TDA_REPORT, new Object[0]),
                    ResManager.loadKDString("企业借款", "FinanceingCostAnalsDataHelper_31", TMC_TDA_REPORT, new Object[0]),
                    ResManager.loadKDString("其他", "FinanceingCostAnalsDataHelper_32", TMC_TDA_REPORT, new Object[0])), FINANCETYPENAME);
        } else if (FINANCEINGBANK.equals(displayType)) {
            // Only rows with a positive bank category are charted.
            financeDataSet = financeDataSet.filter(BANKCATE + " > 0");
            financeDataSet = financeDataSet.groupBy(ArrayUtils.addAll(groupby, new String[]{SEARCH_PARAM, PARAMNAME}))
                    .sum("repayrateamount")
                    .sum(REPAYAMOUNT).finish();
            // No type list is passed here; addEmptyRow ranks the banks itself and pads only the
            // top ones.
            financeDataSet = addEmptyRow(dateDateSet, financeDataSet, null, BANKCATE, top);
        } else if (FINANCEINGTERM.equals(displayType)) {
            // For the term display, six per-bucket rate sums, six per-bucket amount sums and two
            // totals are built; the fourteen zeros in addEmptyRow's term row must match this
            // column count.
            GroupbyDataSet groupbyDataSet = financeDataSet.groupBy(ArrayUtils.addAll(groupby, new String[]{SEARCH_PARAM, PARAMNAME}));
            financeDataSet = groupbyDataSet.sum("case when datarangenumber = 0 then " + REPAYAMOUNT + " * " + LOANRATE + " end ", "insixmonthrateamount")
                    .sum("case when datarangenumber = 1 then " + REPAYAMOUNT + " * " + LOANRATE + " end ", "sixtotwelvemonthrateamount")
                    .sum("case when datarangenumber = 2 then " + REPAYAMOUNT + " * " + LOANRATE + " end ", "onetothreeyearrateamount")
                    .sum("case when datarangenumber = 3 then " + REPAYAMOUNT + " * " + LOANRATE + " end ", "threetofiveyearrateamount")
                    .sum("case when datarangenumber = 4 then " + REPAYAMOUNT + " * " + LOANRATE + " end ", "fivetotenyearrateamount")
                    .sum("case when datarangenumber = 5 then " + REPAYAMOUNT + " * " + LOANRATE + " end ", "overtenyearrateamount")
                    .sum("case when datarangenumber = 0 then " + REPAYAMOUNT + " end", "insixmonthamount")
                    .sum("case when datarangenumber = 1 then " + REPAYAMOUNT + " end", "sixtotwelvemonthamount")
                    .sum("case when datarangenumber = 2 then " + REPAYAMOUNT + " end", "onetothreeyearamount")
                    .sum("case when datarangenumber = 3 then " + REPAYAMOUNT + " end", "threetofiveyearamount")
                    .sum("case when datarangenumber = 4 then " + REPAYAMOUNT + " end", "fivetotenyearamount")
                    .sum("case when datarangenumber = 5 then " + REPAYAMOUNT + " end", "overtenyearamount")
                    .sum(REPAYAMOUNT + " * " + LOANRATE + " end ", "avasumrateamount")
                    .sum(REPAYAMOUNT, "avasumamount").finish();
            // A null field number selects the single-row padding branch in addEmptyRow.
            financeDataSet = addEmptyRow(dateDateSet, financeDataSet, null, null, top);
        } else {
            String expr = "case when currencynumber = '" + CurrencyTypeEnum.CNY.getNumber() + "' then %1$s "
                    + "when currencynumber = '" + CurrencyTypeEnum.USD.getNumber() + "' then %2$s "
                    + "when currencynumber = '" + CurrencyTypeEnum.HKD.getNumber() + "' then %3$s "
                    + "when (currencynumber != '" + CurrencyTypeEnum.CNY.getNumber() + "' and currencynumber != '" + CurrencyTypeEnum.USD.getNumber()
                    + "' and currencynumber != '" + CurrencyTypeEnum.HKD.getNumber() + "') then %4$s end";
            // currencysort follows the same CNY/USD/HKD/other order as the report path; names are
            // attached after padding so the zero rows get them too.
            financeDataSet = financeDataSet.addField(String.format(expr, "0", "1", "2", "3"), "currencysort");
            financeDataSet = financeDataSet.groupBy(ArrayUtils.addAll(groupby, new String[]{SEARCH_PARAM, PARAMNAME}))
                    .sum("repayrateamount")
                    .sum(REPAYAMOUNT).finish();
            List<Integer> financeTypes = getFinanceTypes(financeDataSet, "currencysort");
            financeDataSet = addEmptyRow(dateDateSet, financeDataSet, financeTypes, "currencysort", top);
            String addCurrencyNameExpr = "case when currencysort = 0 then '%1$s' when currencysort =  1 then '%2$s' when currencysort =  2 then '%3$s' when currencysort =  3 then '%4$s' end";
            financeDataSet = financeDataSet.addField(String.format(addCurrencyNameExpr,
                    ResManager.loadKDString("人民币", "FinanceingCostAnalsDataHelper_33", TMC_TDA_REPORT, new Object[0]),
                    ResManager.loadKDString("美元", "FinanceingCostAnalsDataHelper_34", TMC_TDA_REPORT, new Object[0]),
                    ResManager.loadKDString("港币", "FinanceingCostAnalsDataHelper_35", TMC_TDA_REPORT, new Object[0]),
                    ResManager.loadKDString("其他", "FinanceingCostAnalsDataHelper_32", TMC_TDA_REPORT, new Object[0])), "currencytypename");
        }
        return financeDataSet;
    }

    /**
     * 插件中，添加空行
     */
    private static DataSet addEmptyRow(DataSet dateDateSet, DataSet ds, List<Integer> financeTypes, String fieldNumber, int top) {
        // Makes sure every month point × param (ALL, CurrentMonth, CurrentYear) × category has a
        // row, unioning zero-amount rows where one is missing. Zero rows are built positionally
        // against rowMeta, so grouped fields must come in the order bizdate, month, dateStr, the
        // category field(s), param, paramname, then the sums.
        RowMeta rowMeta = ds.getRowMeta();
        Map<String, String> paramToNameMap = new HashMap<>(6);
        paramToNameMap.put(SEARCH_PARAM_ALL, FinanceStatisticTypeEnum.ALL.getName());
        paramToNameMap.put(SEARCH_PARAM_CURRENTMONTH, FinanceStatisticTypeEnum.MONTH.getName());
        paramToNameMap.put(SEARCH_PARAM_CURRENTYEAR, FinanceStatisticTypeEnum.YEAR.getName());
        // topBank maps bank category to name; as a HashMap its iteration order does not follow the
        // ranking.
        Map<Long, String> topBank = new HashMap<>(16);
        DataSet topBankDs;
        if (BANKCATE.equals(fieldNumber)) {
            // Banks are ranked by total repayamount across all months and slices, highest first,
            // and only the first top are kept. With top 6 and nine categories, the three smallest
            // are dropped; with fewer than top categories, all are kept.
            topBankDs = ds.copy().groupBy(new String[]{"bankcate", "bankcatename"}).sum("repayamount").finish().orderBy(new String[]{"repayamount desc"});
            for (Row topBankRow : topBankDs) {
                topBank.put(topBankRow.getLong(BANKCATE), topBankRow.getString(BANKCATENAME));
                if (topBank.size() == top) {
                    break;
                }
            }
        }
        // This consumes dateDateSet, which is why getMonthData passes in an unread copy.
        while (dateDateSet.hasNext()) {
            Row row = dateDateSet.next();
            String datastr = row.getString(DATE_STR);
            String bizdate = DateUtils.formatString(row.getDate("dateTime"), "yyyy-MM-dd");
            String month = row.getString(MONTHSTR);
            for (Map.Entry<String, String> entry : paramToNameMap.entrySet()) {
                String filterConditions;
                if (financeTypes != null) {
                    for (Integer typeNumber : financeTypes) {
                        filterConditions = String.format("dateStr = '%1$s' and param = '%2$s' and %3$s = %4$s", datastr, entry.getKey(), fieldNumber, typeNumber);
                        // Every existence check filters a fresh copy of ds, so up to 12 × 3 ×
                        // categories checks run; a zero row is unioned only when no row matches.
                        if (DecisionAnlsHelper.checkEmptyAndClose(ds.copy().filter(filterConditions))) {
                            // Row values in order: bizdate, month, dateStr, category index, param,
                            // param name, then zero for repayrateamount and repayamount.
                            DataSet bizDs = DecisionAnlsHelper.createRow(FinanceingCostAnalsDataHelper.class.getName(), rowMeta.getFieldNames(), rowMeta.getDataTypes(), Collections.singletonList(new Object[]{bizdate, month, datastr,
                                    typeNumber, entry.getKey(), entry.getValue(), 0.0, 0.0}));
                            ds = ds.union(bizDs);
                        }
                    }
                } else if (BANKCATE.equals(fieldNumber)) {
                    // Only the top banks are padded, each carrying its name.
                    for (Map.Entry<Long, String> topBankEntry : topBank.entrySet()) {
                        filterConditions = String.format("dateStr = '%1$s' and param = '%2$s' and %3$s = %4$s", datastr, entry.getKey(), fieldNumber, topBankEntry.getKey());
                        if (DecisionAnlsHelper.checkEmptyAndClose(ds.copy().filter(filterConditions))) {
                            DataSet bizDs = DecisionAnlsHelper.createRow(FinanceingCostAnalsDataHelper.class.getName(), rowMeta.getFieldNames(), rowMeta.getDataTypes(), Collections.singletonList(new Object[]{bizdate, month, datastr,
                                    topBankEntry.getKey(), topBankEntry.getValue(), entry.getKey(), entry.getValue(), 0.0, 0.0}));
                            ds = ds.union(bizDs);
                        }
                    }
                } else {
                    // The term display has no category column, so one zero row with fourteen zero
                    // sums covers all buckets of a month and slice.
                    filterConditions = String.format("dateStr = '%1$s' and param = '%2$s'", datastr, entry.getKey());
                    if (DecisionAnlsHelper.checkEmptyAndClose(ds.copy().filter(filterConditions))) {
                        DataSet bizDs = DecisionAnlsHelper.createRow(FinanceingCostAnalsDataHelper.class.getName(), rowMeta.getFieldNames(), rowMeta.getDataTypes(), Collections.singletonList(new Object[]{bizdate, month, datastr,
                                entry.getKey(), entry.getValue(), 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0}));
                        ds = ds.union(bizDs);
                    }
                }
            }
        }
        // For the bank display, a weighted-average pseudo-bank with bankcate 99 is added for each
        // month point and slice.
        if (BANKCATE.equals(fieldNumber)) {
            // The average is summed before non-top banks are filtered out, so it covers all bank
            // categories; padded zero rows do not change it.
            DataSet averageDataSet = ds.copy().groupBy(new String[]{BIZDATE, MONTHSTR,DATE_STR,SEARCH_PARAM, PARAMNAME}).
                    sum(REPAYAMOUNT).sum(REPAYRATEAMOUNT).finish();
            averageDataSet = averageDataSet.addFields(new String[]{"99", String.format("'%s'", ResManager.loadKDString("加权平均成本","FinanceingCostBankDataPlugin_9", TMC_TDA_REPORT, new Object[0]))},new String[]{BANKCATE, BANKCATENAME});
            // Non-top banks are dropped only after the average has been taken.
            ds = ds.filter("bankcate in topbankcate",Collections.singletonMap("topbankcate", topBank.keySet()));
            // select reorders the average's columns to ds's layout so the union lines up field by
            // field.
            ds = ds.union(averageDataSet.select(ds.getRowMeta().getFieldNames()));
            // rate is repayrateamount / repayamount, or 0 when the amount is zero or null. E.g.
            // 100 at rate 3 plus 300 at rate 5 gives 1800 / 400 = 4.5. Rows are then ordered by
            // bizdate.
            ds = ds.addField("case when (repayamount = 0 or repayamount is null)  then 0"
                    +"  else repayrateamount/repayamount end","rate").orderBy(new String[]{"bizdate"});
        }
        return ds;
    }

    /**
     * 获取日期
     */
    public static DataSet getDateDateSet(Date queryDate) {
        // Produces twelve rows with month number, dateTime, sort and a yyyyMM dateStr: the query
        // date first, then getMaxMonthDate's date for each of the eleven preceding months.
        Calendar cal = Calendar.getInstance();
        List<Object[]> result = new ArrayList<>(12);
        cal.setTime(queryDate);
        int nowMonth = DateUtils.getMonth(queryDate);
        // The first row uses the query date as given rather than a month-end date.
        result.add(new Object[]{nowMonth, queryDate, 0, DateUtils.formatString(queryDate, "yyyyMM")});
        for (int i = 0; i < 11; i++) {
            // cal steps back one month from its own previous value each pass; Calendar clamps the
            // day of month (e.g. 31 to 30), which never changes the month reached.
            cal.add(Calendar.MONTH, -1);
            Date lastMonthDate = DateUtils.getMaxMonthDate(cal.getTime());
            int month = DateUtils.getMonth(lastMonthDate);
            String showStr = DateUtils.formatString(lastMonthDate, "yyyyMM");
            result.add(new Object[]{month, lastMonthDate, i + 1, showStr});
        }
        return DecisionAnlsHelper.createRow("kd.tmc.tda.report.finance.helper.FinanceingCostAnalsDataHelper",
                new String[]{MONTHSTR, "dateTime", "sort", DATE_STR},
                new DataType[]{DataType.IntegerType, DataType.DateType, DataType.IntegerType, DataType.StringType},
                result);
    }

    /**
     * Returns column prefixes with localized headers in display order. The prefixes match those
     * built by getDataSetByFinanceList, and avasum is always last.
     */
    public static List<Pair<String, String>> getSumRptCols(String type) {
        List<Pair<String, String>> cols = new ArrayList<>(5);
        if (FINANCEINGCURRENCY.equals(type)) {
            cols.add(Pair.of("cny", ResManager.loadKDString("人民币", "FinanceingCostAnalsDataHelper_13", TMC_TDA_REPORT, new Object[0])));
            cols.add(Pair.of("usd", ResManager.loadKDString("美元", "FinanceingCostAnalsDataHelper_14", TMC_TDA_REPORT, new Object[0])));
            cols.add(Pair.of("hkd", ResManager.loadKDString("港币", "FinanceingCostAnalsDataHelper_15", TMC_TDA_REPORT, new Object[0])));
            cols.add(Pair.of("other", ResManager.loadKDString("其他", "FinanceingCostAnalsDataHelper_19", TMC_TDA_REPORT, new Object[0])));
        } else if (FINANCEINGTERM.equals(type)) {
            cols.add(Pair.of("insixmonth", ResManager.loadKDString("6个月以内", "FinanceingCostAnalsDataHelper_24", TMC_TDA_REPORT, new Object[0])));
            cols.add(Pair.of("sixtotwelvemonth", ResManager.loadKDString("6个月-1年", "FinanceingCostAnalsDataHelper_25", TMC_TDA_REPORT, new Object[0])));
            cols.add(Pair.of("onetothreeyear", ResManager.loadKDString("1-3年", "FinanceingCostAnalsDataHelper_38", TMC_TDA_REPORT, new Object[0])));
            cols.add(Pair.of("threetofiveyear", ResManager.loadKDString("3-5年", "FinanceingCostAnalsDataHelper_39", TMC_TDA_REPORT, new Object[0])));
            cols.add(Pair.of("fivetotenyear", ResManager.loadKDString("5-10年", "FinanceingCostAnalsDataHelper_27", TMC_TDA_REPORT, new Object[0])));
            cols.add(Pair.of("overtenyear", ResManager.loadKDString("10年以上", "FinanceingCostAnalsDataHelper_28", TMC_TDA_REPORT, new Object[0])));
        } else {
            cols.add(Pair.of("bank", ResManager.loadKDString("银行借款", "FinanceingCostAnalsDataHelper_16", TMC_TDA_REPORT, new Object[0])));
            cols.add(Pair.of("bond", ResManager.loadKDString("债券发行", "FinanceingCostAnalsDataHelper_17", TMC_TDA_REPORT, new Object[0])));
            // The company column is listed only when getFinCompanyFlag returns true.
            boolean containCompany = TdaParameterHelper.getFinCompanyFlag();
            if (containCompany) {
                cols.add(Pair.of("company", ResManager.loadKDString("企业借款", "FinanceingCostAnalsDataHelper_18", TMC_TDA_REPORT, new Object[0])));
            }
            cols.add(Pair.of("other", ResManager.loadKDString("其他", "FinanceingCostAnalsDataHelper_19", TMC_TDA_REPORT, new Object[0])));
        }
        cols.add(Pair.of("avasum", getWeightAvgCostKDString()));
        return cols;
    }

    /**
     * The same label also serves the avasum column in getSumRptCols.
     */
    public static String getWeightAvgCostKDString() {
        return ResManager.loadKDString("加权平均成本", "FinanceingCostAnalsDataHelper_20", TMC_TDA_REPORT, new Object[0]);
    }

    /**
     * Six buckets in index order 0 to 5, matching datarangenumber and the cases in
     * getDataRangeByTerm. true gives localized labels and false the column keys; a null argument
     * throws on unboxing.
     */
    public static List<String> getDataRangeList(Boolean isChangeChines) {
        if (isChangeChines) {
            return Arrays.asList(ResManager.loadKDString("6个月以内", "FinanceingCostAnalsDataHelper_24", TMC_TDA_REPORT, new Object[0]),
                    ResManager.loadKDString("6个月-1年", "FinanceingCostAnalsDataHelper_25", TMC_TDA_REPORT, new Object[0]),
                    ResManager.loadKDString("1-3年", "FinanceingCostAnalsDataHelper_38", TMC_TDA_REPORT, new Object[0]),
                    ResManager.loadKDString("3-5年", "FinanceingCostAnalsDataHelper_39", TMC_TDA_REPORT, new Object[0]),
                    ResManager.loadKDString("5-10年", "FinanceingCostAnalsDataHelper_27", TMC_TDA_REPORT, new Object[0]),
                    ResManager.loadKDString("10年以上", "FinanceingCostAnalsDataHelper_28", TMC_TDA_REPORT, new Object[0]));
        }
        // These keys double as the column prefixes used by getRepdataSet for the term display.
        return Arrays.asList("insixmonth", "sixtotwelvemonth", "onetothreeyear", "threetofiveyear", "fivetotenyear", "overtenyear");
    }

}
