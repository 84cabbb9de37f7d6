/*
 * Builds a mobile dataset of settlement inflow, outflow and net flow per organization for today,
 * the current month and the current year. getDataSet queries day amounts and a transaction summary
 * and shapes both into the same eleven columns so they can be unioned. It then sums them per
 * company, attaches them to the org view tree, rolls them up by level and limits them to the
 * requested orgs. Finally it pivots each org row into up to three rows, one per date range. The
 * other methods name the key field, amount fields and linked report.
 */
package kd.tmc.tda.report.settle.mobile;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.SettleDateRangeEnum;
import kd.tmc.tda.common.helper.SettleDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.settle.common.SettleMgHelper;

/**
 * 轻分析账户清结算流量（组织维度-多组织维度）
 * 日期范围：今日、本月、本年
 */
public class MobileSettleAmtFlowOrgDiagramPlugin extends AbstractDecisionAnlsQingDataPlugin {

    // 构造New数据集
    private static String[] newFieldNames = {"orgname", "daterange", "daterangename", "daterangesort", "netamt", "inflow", "outflow"};
    /**
     * Parallel to newFieldNames: the type at each index belongs to the field at that index, and
     * the loop in getDataSet appends values in the same order.
     */
    private static DataType[] newDataTypes = {DataType.StringType, DataType.StringType, DataType.StringType,
            DataType.IntegerType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType};

    /**
     * The nine measures summed per company and rolled up by level; the groupBy reads entries 0
     * through 8 by index, so the list must keep exactly nine entries. The "intflow" spelling is
     * used consistently in every query and must stay that way.
     */
    private List<String> COUNT_FIELDS = Arrays.asList("intflow_currday", "intflow_currmonth", "intflow_curryear",
            "outflow_currday", "outflow_currmonth", "outflow_curryear", "currdaynetamt", "currmonthnetamt", "curryearnetamt");

    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        // Columns match newFieldNames one to one; daterangesort holds the date range enum's index.
        fields.add(new Object[]{"orgname", ResManager.loadKDString("组织", "MobileSettleAmtFlowOrgDiagramPlugin_0", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"daterange", ResManager.loadKDString("日期范围编码", "MobileSettleAmtFlowOrgDiagramPlugin_1", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"daterangename", ResManager.loadKDString("日期范围名称", "MobileSettleAmtFlowOrgDiagramPlugin_2", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"daterangesort",  ResManager.loadKDString("日期范围序号", "MobileSettleAmtFlowOrgDiagramPlugin_6", "tmc-tda-report"), QingFieldType.Int.toNumber(), false});
        fields.add(new Object[]{"netamt", ResManager.loadKDString("净流量", "MobileSettleAmtFlowOrgDiagramPlugin_3", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"inflow", ResManager.loadKDString("流入累计", "MobileSettleAmtFlowOrgDiagramPlugin_4", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"outflow", ResManager.loadKDString("流出累计", "MobileSettleAmtFlowOrgDiagramPlugin_5", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        return fields;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        Long baseCurrencyId = (Long)paramMap.get("basecurrency");
        // 构造日期过滤
        Map<String, Object> dateMap = new HashMap<>(2);
        // 当日流入流出
        String currDaySelectFields = "company, areaRange, creditamount as intflow_currday, debitamount as outflow_currday, creditamount-debitamount as currdaynetamt, 0 as intflow_currmonth, 0 as outflow_currmonth, 0 as currmonthnetamt, 0 as intflow_curryear, 0 as outflow_curryear, 0 as curryearnetamt";
        // Today's rows keep only records where exactly one of creditamount and debitamount is
        // nonzero; rows with both zero or both nonzero are dropped. A row with creditamount 100
        // and debitamount 0 gives intflow_currday 100, outflow_currday 0 and currdaynetamt 100.
        DataSet currDayDs = SettleDataHelper.queryTransDetail(this.getClass().getName(), orgViewId, baseCurrencyId, queryDate, (List<Long>) paramMap.get("allorgids"), "queryCurrDayAmt")
                .filter("(creditamount <> 0 and debitamount = 0) or (debitamount <> 0 and creditamount = 0)")
                .select(currDaySelectFields);
        // 本月流入流出
        String currMonthSelectFields = "org as company, areaRange, 0 as intflow_currday, 0 as outflow_currday, 0 as currdaynetamt, creditamount as intflow_currmonth, debitamount as outflow_currmonth, creditamount-debitamount as currmonthnetamt, 0 as intflow_curryear, 0 as outflow_curryear, 0 as curryearnetamt";
        // One summary query serves both month and year; the month branch works on a copy so that
        // transDetails can still be filtered for the year below.
        DataSet transDetails = SettleDataHelper.queryTransDetailsSummary(this.getClass().getName(), orgViewId, baseCurrencyId, (List<Long>) paramMap.get("allorgids"), queryDate);
        DataSet currMonthDs = transDetails.copy()
                .filter(SettleMgHelper.getDateFilterStr("currmonth", queryDate, dateMap), dateMap)
                .select(currMonthSelectFields);
        /*-- 本年流入流出 --*/
        DataSet currYearDs = transDetails.filter(SettleMgHelper.getDateFilterStr("curryear", queryDate, dateMap), dateMap).select(currMonthSelectFields);
        // The year rows reuse currMonthSelectFields, so their amounts first sit in the month columns; this
        // grouping sums them per company and areaRange under the year names. Two year rows with
        // creditamount 100 and 50 give intflow_curryear 150.
        DataSet currYearGroupDs = currYearDs.groupBy(new String[]{"company", "areaRange"}).sum("intflow_currmonth", "intflow_curryear").sum("outflow_currmonth", "outflow_curryear").sum("currmonthnetamt", "curryearnetamt").finish();
        // Restores the common eleven-column layout with the month columns zeroed, so year totals
        // are not counted again as month amounts.
        currYearGroupDs = currYearGroupDs.select("company, areaRange, 0 as intflow_currday, 0 as outflow_currday, 0 as currdaynetamt, 0 as intflow_currmonth, 0 as outflow_currmonth, 0 as currmonthnetamt, intflow_curryear, outflow_curryear, curryearnetamt");
        // union stacks the sets by position, which holds because all three select the same columns
        // in the same order.
        DataSet ds = currDayDs.union(currMonthDs).union(currYearGroupDs);
        // Summing per company merges the day, month and year rows and drops areaRange. Each source
        // fills only its own columns and zeros the rest, so every column ends up with one period's
        // total.
        ds = ds.groupBy(new String[]{"company"}).sum(COUNT_FIELDS.get(0)).sum(COUNT_FIELDS.get(1)).sum(COUNT_FIELDS.get(2)).sum(COUNT_FIELDS.get(3)).sum(COUNT_FIELDS.get(4)).sum(COUNT_FIELDS.get(5)).sum(COUNT_FIELDS.get(6)).sum(COUNT_FIELDS.get(7)).sum(COUNT_FIELDS.get(8)).finish();

        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // Starting from the org view keeps every org, including those with no flow, whose measures
        // are null. mixorgname becomes org_name and every row gets sumlevel 0.
        DataSet leftJoinDs = orgDateSet.leftJoin(ds).on("org", "company").select(new String[]{"org", "orgid", "rowid", "pid", "isgroupnode", "level", "mixorgname org_name", "sortcode", "intflow_currday", "outflow_currday", "currdaynetamt", "intflow_currmonth", "outflow_currmonth", "currmonthnetamt", "intflow_curryear", "outflow_curryear", "curryearnetamt"}).finish().addField("0", "sumlevel");
        // 按组织级次汇总
        DataSet sumResultSet = DecisionAnlsHelper.getSumDataSetByLevel(leftJoinDs, COUNT_FIELDS, "orgid,org_name,sortcode");
        List<Long> subOrgIds = (List<Long>) paramMap.get("suborgids");
        // When suborgids is given, only those org rows are kept by rowid; otherwise the filter
        // falls back to allorgids.
        if (EmptyUtil.isNoEmpty(subOrgIds)) {
            sumResultSet = sumResultSet.where("rowid in ids", Collections.singletonMap("ids", subOrgIds));
        } else {
            sumResultSet = sumResultSet.where("rowid in ids", Collections.singletonMap("ids", paramMap.get("allorgids")));
        }

        RowMeta builderMeta = RowMetaFactory.createRowMeta(newFieldNames, newDataTypes);
        DataSetBuilder builder = Algo.create("FinanceCostDataHelper.handleIntCalc").createDataSetBuilder(builderMeta);
        // 返回结果集 - 组装new格式的数据集
        for (Row row : sumResultSet) {
            String orgname = row.getString("org_name");
            BigDecimal intflow_currday = row.getBigDecimal("intflow_currday");
            BigDecimal outflow_currday = row.getBigDecimal("outflow_currday");
            BigDecimal currdaynetamt = row.getBigDecimal("currdaynetamt");
            BigDecimal intflow_currmonth = row.getBigDecimal("intflow_currmonth");
            BigDecimal outflow_currmonth = row.getBigDecimal("outflow_currmonth");
            BigDecimal currmonthnetamt = row.getBigDecimal("currmonthnetamt");
            BigDecimal intflow_curryear = row.getBigDecimal("intflow_curryear");
            BigDecimal outflow_curryear = row.getBigDecimal("outflow_curryear");
            BigDecimal curryearnetamt = row.getBigDecimal("curryearnetamt");
            if (!EmptyUtil.isEmpty(currdaynetamt) || !EmptyUtil.isEmpty(intflow_currday) || !EmptyUtil.isEmpty(outflow_currday)) {
                List<Object> appendDayRow = new ArrayList(newFieldNames.length);
                appendDayRow.add(orgname);
                appendDayRow.add(SettleDateRangeEnum.DAY.getNumber());
                appendDayRow.add(SettleDateRangeEnum.DAY.getText().loadKDString());
                appendDayRow.add(SettleDateRangeEnum.DAY.getIndex());
                appendDayRow.add(currdaynetamt);
                appendDayRow.add(intflow_currday);
                appendDayRow.add(outflow_currday);
                builder.append(appendDayRow.toArray());
            }

            if (!EmptyUtil.isEmpty(currmonthnetamt) || !EmptyUtil.isEmpty(intflow_currmonth) || !EmptyUtil.isEmpty(outflow_currmonth)) {
                List<Object> appendMonthRow = new ArrayList(newFieldNames.length);
                appendMonthRow.add(orgname);
                appendMonthRow.add(SettleDateRangeEnum.MONTH.getNumber());
                appendMonthRow.add(SettleDateRangeEnum.MONTH.getText().loadKDString());
                appendMonthRow.add(SettleDateRangeEnum.MONTH.getIndex());
                appendMonthRow.add(currmonthnetamt);
                appendMonthRow.add(intflow_currmonth);
                appendMonthRow.add(outflow_currmonth);
                builder.append(appendMonthRow.toArray());
            }

            // Same test as above in inverted form: skips to the next org when all three year
            // amounts are empty.
            if (EmptyUtil.isEmpty(curryearnetamt) && EmptyUtil.isEmpty(intflow_curryear) && EmptyUtil.isEmpty(outflow_curryear)) {
                continue;
            }
            List<Object> appendYearRow = new ArrayList(newFieldNames.length);
            appendYearRow.add(orgname);
            appendYearRow.add(SettleDateRangeEnum.YEAR.getNumber());
            appendYearRow.add(SettleDateRangeEnum.YEAR.getText().loadKDString());
            appendYearRow.add(SettleDateRangeEnum.YEAR.getIndex());
            appendYearRow.add(curryearnetamt);
            appendYearRow.add(intflow_curryear);
            appendYearRow.add(outflow_curryear);
            builder.append(appendYearRow.toArray());
        }
        return builder.build();
    }

    @Override
    protected List<String> getLinkReport() {
        // Drill-through target is the tda_fundflowtrendrpt report.
        return Collections.singletonList("tda_fundflowtrendrpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // orgname is the key for every report id.
        return "orgname";
    }

    @Override
    protected Set<String> getAmountFields() {
        // The three amount columns of the output, returned as a new anonymous HashSet subclass on
        // each call.
        return new HashSet<String>(){{
            add("netamt");
            add("inflow");
            add("outflow");
        }};
    }

}
