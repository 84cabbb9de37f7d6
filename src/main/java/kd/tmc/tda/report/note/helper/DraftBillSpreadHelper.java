/*
 * Builds the data for a note-spread chart. Bill balances of the chosen organisation and all its
 * subordinates are cut down to bill types 5, 6 and 20, each bill is placed in a maturity bucket
 * measured from the query date, and amounts are summed per bill type and bucket.
 * getDataSetByBillType drives the flow: getDataSetByCurrentDate fills the two placeholder bucket
 * columns row by row. addZeroDataRangeField then adds zero-amount rows for buckets that a present
 * bill type lacks, using getBillTypeAndDataRanges and getAllBillTypeAndDateRange. A final select
 * and regroup turns codes into localized names and sort keys. The bucket code list and name list
 * must keep the same order, which is why both maps are LinkedHashMaps.
 */
package kd.tmc.tda.report.note.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.helper.DraftBillDataHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 只显示 银行承兑、商业承兑、财司承兑 这三种类型
 */
public class DraftBillSpreadHelper {

    /**
     * Name of the localized bill type column produced by the final select in getDataSetByBillType
     * and used as a grouping key there.
     */
    private static final String BILLTYPE = "billtype";
    /**
     * Column holding the localized bucket name; it starts as a one-space placeholder and is
     * overwritten by getDataSetByCurrentDate.
     */
    private static final String DATERANGE = "dateRange";
    /**
     * Column holding the bucket code such as onemonth; it is a placeholder until
     * getDataSetByCurrentDate and later forms the second half of the billType_code combination
     * key.
     */
    private static final String DATERANGENUM = "dateRangeNum";

    /**
     * 获取dataset数据
     *
     * @param className 调用方类名
     * @param basecurrency 本位币
     * @param paramMap 查询参数
     * @return 按票据类型和到期区间分组求和后的数据
     */
    public static DataSet getDataSetByBillType(String className, Long basecurrency, Map<String, Object> paramMap) {
        // The three names are passed to String.format below in the order business, bank, finance,
        // so %1$s labels type 5, %2$s labels type 6 and %3$s labels everything else, which after
        // the filter can only be type 20.
        String bankAcceptAnce = ResManager.loadKDString("银行承兑", "DraftBillSpreadHelper_0", "tmc-tda-report", new Object[0]);
        String businessAcceptAnce = ResManager.loadKDString("商业承兑", "DraftBillSpreadHelper_1", "tmc-tda-report", new Object[0]);
        String financeAcceptAnce = ResManager.loadKDString("财司承兑", "DraftBillSpreadHelper_2", "tmc-tda-report", new Object[0]);

        // paramMap must hold DynamicObjects under orgview and org; if either entry is missing,
        // getLong is called on null and throws a NullPointerException.
        Long orgviewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // 获取当前情况的所有下级（包含）
        List<Long> allorgids = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgviewId, Collections.singletonList(orgId), true);
        // 获取查询日期
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        //应收/应付类型
        String rptype = (String) paramMap.get("rptype");

        //获取所有数据
        DataSet allDs = DraftBillDataHelper.getBillBalanceDataSet(className, allorgids, queryDate, basecurrency, orgviewId, rptype)
                .filter("billType in billTypes", Collections.singletonMap("billTypes", Arrays.asList("5", "6", "20"))) // 只显示 银行承兑、商业承兑、财司承兑 这三种类型
                //增加两个虚拟列
                .addFields(new String[]{"' '", "' '"}, new String[]{DATERANGE, DATERANGENUM})
                //过滤要显示的字段
                .select("billType,dateRange,dateRangeNum,amount,expiredate");


        // 到期时间区间的编码与名称
        // 有顺序要求，使用LinkedHashMap存储
        Map<String, String> monthMap = new LinkedHashMap<String, String>(10) {
            {
                put("onemonth", ResManager.loadKDString("1个月到期", "BillSpreadDataListPlugin_8", "tmc-tda-report", new Object[0]));
                put("twomonth", ResManager.loadKDString("2个月到期", "BillSpreadDataListPlugin_9", "tmc-tda-report", new Object[0]));
                put("threemonth", ResManager.loadKDString("3个月到期", "BillSpreadDataListPlugin_10", "tmc-tda-report", new Object[0]));
                put("sixmonth", ResManager.loadKDString("6个月到期", "BillSpreadDataListPlugin_11", "tmc-tda-report", new Object[0]));
                put("oversixmonth", ResManager.loadKDString("6个月以上到期", "BillSpreadDataListPlugin_12", "tmc-tda-report", new Object[0]));
            }
        };

        //根据当前时间区间计算数据
        DataSet union = getDataSetByCurrentDate(allDs, queryDate, new ArrayList<>(monthMap.values()), new ArrayList<>(monthMap.keySet()));

        //分组求和
        union = union.groupBy(new String[]{"billType", DATERANGE, DATERANGENUM, "expiredate"})
                .sum("amount").finish();

        //填充数据
        union = addZeroDataRangeField(union);


        // The first case turns the code into its name, the second orders types 6, 20, 5 as keys 1,
        // 2, 3, and the last maps bucket codes to 1 through 5, sending any other code to 5.
        // Example: billType 6 with dateRangeNum twomonth becomes the bank name, billTypeSort 1,
        // dateRangeSort 2.
        String selectStr = "amount,case when billType = '5' then '%1$s' when  billType = '6' then '%2$s' else '%3$s' end as billtype," +
                "case when billType = '5' then '3' when  billType = '6' then '1' else '2' end as billTypeSort," +
                "dateRange," +
                "case when dateRangeNum = 'onemonth' then '1' when dateRangeNum = 'twomonth' then '2' when dateRangeNum = 'threemonth' then '3' when dateRangeNum = 'sixmonth' then '4' else '5' end as dateRangeSort";

        //替换成明细的中文
        selectStr = String.format(selectStr, businessAcceptAnce, bankAcceptAnce, financeAcceptAnce);

        //重新分组求和 确认交叉的项目金额显示正常
        union = union.select(selectStr).groupBy(new String[]{BILLTYPE, DATERANGE, "billTypeSort", "dateRangeSort"}).sum("amount").finish();


        // The first groupBy kept expiredate, and filler rows were unioned in afterwards, so only
        // the regroup just above guarantees one row per bill type and bucket with columns
        // billtype, dateRange, billTypeSort, dateRangeSort and amount.
        return union;
    }


    /**
     * 填充数据
     *
     * @param allDataSet 分组后的数据集
     * @return 补齐缺失票据类型与日期范围组合后的数据集
     */
    private static DataSet addZeroDataRangeField(DataSet allDataSet) {

        // Left holds the distinct billtype values present in the data, right holds the distinct
        // bucket codes present, each in first-seen order.
        Pair<List<String>, List<String>> billTypeAndDataRanges;
        //是否包括 六个月以上
        boolean containOverSixMonth = true;

        //获取全部票据类型和日期范围
        billTypeAndDataRanges = getBillTypeAndDataRanges(allDataSet);
        // Filler rows for the over-six-month bucket are generated only when at least one bill of
        // any type falls there; the four shorter buckets are always completed.
        if (!billTypeAndDataRanges.getRight().contains("oversixmonth")) {
            containOverSixMonth = false;
        }

        // 到期时间区间的编码与名称
        // 有顺序要求，使用LinkedHashMap存储
        Map<String, String> monthMap = new LinkedHashMap<String, String>(10) {
            {
                put("onemonth", ResManager.loadKDString("1个月到期", "BillSpreadDataListPlugin_8", "tmc-tda-report", new Object[0]));
                put("twomonth", ResManager.loadKDString("2个月到期", "BillSpreadDataListPlugin_9", "tmc-tda-report", new Object[0]));
                put("threemonth", ResManager.loadKDString("3个月到期", "BillSpreadDataListPlugin_10", "tmc-tda-report", new Object[0]));
                put("sixmonth", ResManager.loadKDString("6个月到期", "BillSpreadDataListPlugin_11", "tmc-tda-report", new Object[0]));
                put("oversixmonth", ResManager.loadKDString("6个月以上到期", "BillSpreadDataListPlugin_12", "tmc-tda-report", new Object[0]));
            }
        };


        //所有的情况 排列组合
        List<String> allBillTypeAndDateRanges = getAllBillTypeAndDateRange(new ArrayList<>(monthMap.keySet()),
                billTypeAndDataRanges.getLeft(), containOverSixMonth);

        // Key of the form billType_code, for example 6_threemonth, built to match the strings from
        // getAllBillTypeAndDateRange so the two can be compared with removeAll.
        allDataSet = allDataSet.addField("concat(billType, '_' , dateRangeNum)", "billTypeAndDateRange");


        //已存在的票据类型和日期范围
        DataSet copy = allDataSet.copy().groupBy(new String[]{"billTypeAndDateRange"}).finish();
        // Distinct keys already present, read from a grouped copy while allDataSet itself goes on
        // to be unioned and returned.
        List<String> containDataList = new ArrayList<>(16);
        while (copy.hasNext()) {
            Row row = copy.next();

            String billTypeAndDateRange = row.getString("billTypeAndDateRange");
            containDataList.add(billTypeAndDateRange);
        }
        copy.close();


        //没有的情况 = 所有情况 - 现有情况
        allBillTypeAndDateRanges.removeAll(containDataList);

        // Filler rows reuse this metadata, so the six values below follow its column order:
        // billType, dateRange, dateRangeNum, expiredate, amount, billTypeAndDateRange.
        RowMeta rowMeta = allDataSet.getRowMeta();
        // Placeholder expiry date for filler rows; the final select in getDataSetByBillType drops
        // expiredate, so this value never reaches the result.
        Date addDate = new Date();
        //补充数据 第六个字段是辅助判断字段
        for (String allBillTypeAndDateRange : allBillTypeAndDateRanges) {
            // Splitting at the first underscore is unambiguous because neither the bill type codes
            // 5, 6, 20 nor the bucket codes contain one.
            String billType = allBillTypeAndDateRange.substring(0, allBillTypeAndDateRange.indexOf("_"));
            String dateRangeNum = allBillTypeAndDateRange.substring(allBillTypeAndDateRange.indexOf("_") + 1);
            // Example: with types 5 and 6 present, oversixmonth present, and type 6 holding only
            // onemonth, ten combinations exist. 6_twomonth, 6_threemonth, 6_sixmonth and
            // 6_oversixmonth, plus any gaps of type 5, are each added here with amount 0 and their
            // localized bucket name.
            allDataSet = allDataSet.union(DecisionAnlsHelper.createRow(DraftBillSpreadHelper.class.getName(), rowMeta.getFieldNames(), rowMeta.getDataTypes(), Collections.singletonList(new Object[]{billType, monthMap.get(dateRangeNum), dateRangeNum, addDate, "0", allBillTypeAndDateRange})));

        }
        // A bill type absent from the data gets no filler rows, because combinations are built
        // only from types found in it.
        return allDataSet;
    }


    /**
     * 获取所有的情况 排列组合
     *
     * @param monthList               日期范围编号
     * @param billTypeList            票据类型
     * @param containOverSixMonth     是否包含六个月以上
     * @return 票据类型_日期范围编号 的组合列表
     */
    private static List<String> getAllBillTypeAndDateRange(List<String> monthList, List<String> billTypeList,
                                                           boolean containOverSixMonth) {
        // An ArrayList is returned because the caller removes existing keys from it with
        // removeAll.
        List<String> resultList = new ArrayList<>(16);
        // The outer loop runs over the second list, which the caller fills with bill types, and
        // the inner loop runs over bucket codes, so results stay grouped by type in bucket order.
        for (String billType : billTypeList) {
            for (String month : monthList) {
                if (!containOverSixMonth && "oversixmonth".equals(month)) {
                    continue;
                }
                // Example: types [5] with containOverSixMonth false give 5_onemonth, 5_twomonth,
                // 5_threemonth, 5_sixmonth.
                resultList.add(billType + "_" + month);
            }

        }
        return resultList;
    }

    /**
     * 获取票据类型和日期范围
     *
     * @param ds  数据集
     */
    private static Pair<List<String>, List<String>> getBillTypeAndDataRanges(DataSet ds) {
        // Distinct values are collected with List.contains, keeping first-seen order and skipping
        // nulls.
        List<String> billTypes = new ArrayList<>(4);
        List<String> dateRangeNumTypes = new ArrayList<>(6);
        DataSet copy = null;
        try {
            // Grouping runs on ds.copy(), and the caller goes on using ds afterwards; the finally
            // block closes the copy even if reading a row fails.
            copy = ds.copy().groupBy(new String[]{"billtype", "dateRangeNum"}).finish();
            while (copy.hasNext()) {
                Row row = copy.next();
                String billType = row.getString("billtype");
                String dateRangeNumType = row.getString("dateRangeNum");
                if (billType != null && !billTypes.contains(billType)) {
                    billTypes.add(billType);
                }
                if (dateRangeNumType != null && !dateRangeNumTypes.contains(dateRangeNumType)) {
                    dateRangeNumTypes.add(dateRangeNumType);
                }
            }
            return Pair.of(billTypes, dateRangeNumTypes);
        } finally {
            if (copy != null) {
                copy.close();
            }
        }
    }

    /**
     * 计算 dateRange
     *
     * @param allData           数据集
     * @param queryDate         查询日期
     * @param monthList         日期范围名称
     * @param monthListNumber   日期范围编号
     */
    public static DataSet getDataSetByCurrentDate(DataSet allData, Date queryDate, List<String> monthList, List<String> monthListNumber) {
        // 获取查询日期之后一、二、三、六个月的时间
        Date oneMonthDate = DateUtils.getAfterMonthAccordThirtyDays(queryDate, 1);
        // Cutoffs one, two, three and six months after queryDate as returned by
        // DateUtils.getAfterMonthAccordThirtyDays; each bucket excludes its lower cutoff and
        // includes its upper one.
        Date twoMonthDate = DateUtils.getAfterMonthAccordThirtyDays(queryDate, 2);
        Date threeMonthDate = DateUtils.getAfterMonthAccordThirtyDays(queryDate, 3);
        Date sixMonthDate = DateUtils.getAfterMonthAccordThirtyDays(queryDate, 6);


        // Captured before map so the callback walks the incoming columns in order and can report
        // the same metadata as its result.
        RowMeta rowMeta = allData.getRowMeta();


        //替换每一行数据 返回一个新的DataSet
        allData = allData.map(new MapFunction() {

            @Override
            public Object[] map(Row row) {
                // The output row is built field by field in rowMeta order; only the two bucket
                // columns are recomputed from expiredate, and every other value passes through
                // unchanged.
                List<Object> rowInfo = new ArrayList<>(20);
                for (String fieldName : rowMeta.getFieldNames()) {
                    Date expiredate = row.getDate("expiredate");
                    // The same ladder of comparisons runs for both columns, with monthList giving
                    // the name and monthListNumber the code at the same index. Example: an
                    // expiredate after the two-month cutoff and on or before the three-month
                    // cutoff yields index 2, the three-month name and threemonth.
                    if (DATERANGE.equals(fieldName)) {
                        // 距离查询日期的时间区间
                        // queryDate < expiredate <= oneMonthDate
                        if (expiredate.compareTo(queryDate) > 0 && expiredate.compareTo(oneMonthDate) <= 0) {
                            rowInfo.add(monthList.get(0));
                        }
                        // 一个月 < expiredate <= 二个月
                        else if (expiredate.compareTo(oneMonthDate) > 0 && expiredate.compareTo(twoMonthDate) <= 0) {
                            rowInfo.add(monthList.get(1));
                        }
                        // 二个月 < expiredate <= 三个月
                        else if (expiredate.compareTo(twoMonthDate) > 0 && expiredate.compareTo(threeMonthDate) <= 0) {
                            rowInfo.add(monthList.get(2));
                        }
                        // 三个月 < expiredate <= 六个月
                        else if (expiredate.compareTo(threeMonthDate) > 0 && expiredate.compareTo(sixMonthDate) <= 0) {
                            rowInfo.add(monthList.get(3));
                        }
                        // 六个月 < expiredate
                        else if (expiredate.compareTo(sixMonthDate) > 0) {
                            // Index 4 covers every date after the six-month cutoff, so both lists
                            // need five entries in matching order.
                            rowInfo.add(monthList.get(4));
                        }
                    } else if (DATERANGENUM.equals(fieldName)) {
                        // Same boundaries as the name branch above, so a row's name and code
                        // always refer to the same bucket.
                        if (expiredate.compareTo(queryDate) > 0 && expiredate.compareTo(oneMonthDate) <= 0) {
                            rowInfo.add(monthListNumber.get(0));
                        }
                        // 一个月 < expiredate <= 二个月
                        else if (expiredate.compareTo(oneMonthDate) > 0 && expiredate.compareTo(twoMonthDate) <= 0) {
                            rowInfo.add(monthListNumber.get(1));
                        }
                        // 二个月 < expiredate <= 三个月
                        else if (expiredate.compareTo(twoMonthDate) > 0 && expiredate.compareTo(threeMonthDate) <= 0) {
                            rowInfo.add(monthListNumber.get(2));
                        }
                        // 三个月 < expiredate <= 六个月
                        else if (expiredate.compareTo(threeMonthDate) > 0 && expiredate.compareTo(sixMonthDate) <= 0) {
                            rowInfo.add(monthListNumber.get(3));
                        }
                        // 六个月 < expiredate
                        else if (expiredate.compareTo(sixMonthDate) > 0) {
                            rowInfo.add(monthListNumber.get(4));
                        }
                    } else {
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }

            @Override
            public RowMeta getResultRowMeta() {
                // Returning the input metadata keeps dateRange and dateRangeNum typed like the
                // placeholder string columns that were added for them.
                return rowMeta;
            }
        });


        return allData;
    }


}
