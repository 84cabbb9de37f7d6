/*
 * Builds the chart data for settlement transaction counts, split by area (domestic or overseas)
 * and by period (current day, current month and current year). Day counts come from transaction
 * detail rows, each counted as one inflow or one outflow. Month and year counts come from summary
 * rows that already carry credit and debit counts, filtered by date. The three period summaries
 * are unioned and regrouped into one row per area and period. The raw area code then feeds the
 * drill key, which fireLinkageInfo and updateShowParam pass to the linked report as its areaRange
 * filter.
 */
package kd.tmc.tda.report.settle.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.helper.SettleDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.settle.common.SettleConst;
import kd.tmc.tda.report.settle.common.SettleMgHelper;

/**
 * @description 结算业务总览-交易笔数
 */
public class SettleCountFlowQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    @Override
    public List<Object[]> getColumnItems() {
        // Each descriptor holds a column key, a localized caption, a Qing field type and a boolean
        // flag. The keys must match the columns getDataSet returns: intflow, outflow, areaRange,
        // sumtype, param and areaRangeCode.
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"intflow", ResManager.loadKDString("流入笔数", "SettleCountFlowQingDataPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"outflow", ResManager.loadKDString("流出笔数", "SettleCountFlowQingDataPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"areaRange", ResManager.loadKDString("区域", "SettleCountFlowQingDataPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"sumtype", ResManager.loadKDString("汇总类型", "SettleCountFlowQingDataPlugin_5", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"param", ResManager.loadKDString("参数", "SettleCountFlowQingDataPlugin_6", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"areaRangeCode", ResManager.loadKDString("区域编码", "SettleAmtFlowQingDataPlugin_8", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});

        return field;
    }

    /**
     * All three period summaries group by these keys and sum the same two fields. That gives them
     * the same column layout, which the union below relies on.
     */
    private static final String[] GROUP_PROPS = {"company", "areaRange", "currency", "sumtype"};

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");// 组织视图id
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);// 截至日期
        Long baseCurrencyId = (Long) paramMap.get("basecurrency");
        // The same map is passed to both date filters below, and getDateFilterStr fills it with
        // the parameters its filter string refers to.
        Map<String, Object> dateMap = new HashMap<>(2);
        // 1.当日交易
        String selectFields = "company, currency, case when creditamount <> 0 and debitamount = 0 then 1 else 0 end as intflow, case when creditamount = 0 and debitamount <> 0 then 1 else 0 end as outflow,'currday' as sumtype, areaRange";
        // Rows where both amounts are nonzero, or both are zero, are dropped, so every remaining
        // row counts in exactly one direction.
        DataSet currDayDs = SettleDataHelper
                .queryTransDetail(this.getClass().getName(), orgViewId, baseCurrencyId, queryDate, getOrgIds(paramMap), "queryCurrDayAmt")
                .filter("(creditamount <> 0 and debitamount = 0) or (debitamount <> 0 and creditamount = 0)")
                .select(selectFields);// 当日交易明细
        DataSet currDayCountDs = currDayDs.groupBy(GROUP_PROPS)// 分组并汇总
                .sum("intflow")
                .sum("outflow")
                .finish();// 当日汇总
        // 2.本月交易
        String currMonthSelectFields = "org as company, org_name, 'currmonth' as sumtype, currency, areaRange, creditcount as intflow, debitcount as outflow";
        DataSet transDetails = SettleDataHelper
                .queryTransDetailsSummary(this.getClass().getName(), orgViewId, baseCurrencyId,getOrgIds(paramMap),  queryDate);
        // copy() gives the month branch its own dataset, so transDetails can still be filtered
        // again for the year below.
        DataSet currMonthDs = transDetails.copy()
                .filter(SettleMgHelper.getDateFilterStr("currmonth", queryDate, dateMap), dateMap)
                .select(currMonthSelectFields);// 本月每日交易
        DataSet currMonthCountDs = currMonthDs.groupBy(GROUP_PROPS)// 分组并汇总
                .sum("intflow")
                .sum("outflow")
                .finish();// 本月汇总
        // 3.本年交易
        String currYearSelectFields = "org as company, org_name, 'curryear' as sumtype, currency, areaRange, creditcount as intflow, debitcount as outflow";
        DataSet currYearDs = transDetails.filter(SettleMgHelper.getDateFilterStr("curryear", queryDate, dateMap), dateMap)
                .select(currYearSelectFields);// 本年每日交易
        DataSet currYearGroupDs = currYearDs.groupBy(GROUP_PROPS)// 分组并汇总
                .sum("intflow")
                .sum("outflow")
                .finish();// 本年汇总
        // 最终union
        DataSet allSet = currDayCountDs
                .union(currMonthCountDs)
                .union(currYearGroupDs);
        //区域和时间分组汇总
        DataSet groupDs = allSet.groupBy(new String[]{"areaRange", "sumtype"})
                .sum("intflow")
                .sum("outflow")
                .finish();
        //去除区域下无数据的数据区域
        groupDs = DecisionAnlsHelper.removeNoDataTreeDs(groupDs, getSumFieldNames(), false);
        // The raw area codes are copied into param and areaRangeCode before areaRange is
        // overwritten with display text. Doing these steps in the other order would put captions
        // into the drill key.
        groupDs = groupDs.addFields(new String[]{"areaRange", "areaRange"}, new String[]{"param", "areaRangeCode"});
        // There is no else branch, so any areaRange other than domestic or overseas becomes null.
        return groupDs.updateField("areaRange",
                "case when areaRange = 'domestic' then '" + SettleConst.getDomesticType() + "' " +
                        "when areaRange = 'overseas' then '" + SettleConst.getForeignType() + "' end");
    }

    @Override
    protected List<String> getLinkReport() {
        // This is the same report id that fireLinkageInfo opens.
        return Collections.singletonList("tda_settlecountflowrpt");
    }

    /**
     * These are the sum columns that removeNoDataTreeDs checks when it drops areas.
     */
    private List<String> getSumFieldNames(){
        List<String> fields = new ArrayList<>(2);
        fields.add("intflow");
        fields.add("outflow");
        return fields;
    }

    /**
     * 钻取参数主键
     *
     * @param reportId 根报表id
     */
    @Override
    protected String getFormPrimaryKey(String reportId) {
        // The param column holds the raw area code copied in getDataSet, so drilling keys on the
        // code, not the localized caption.
        return "param";
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        // After the base handling, the linked report opens in the current page's view, with the
        // selected ids as its areaRange list.
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("tda_settlecountflowrpt");
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("areaRange", ids);
        parameter.setCustomParams(customParams);
        fireLinkageShowForm(view, parameter);
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        // This takes the clicked areaRange key, or "all" when none is found. It is wrapped in a
        // one-element list to match the list that fireLinkageInfo passes.
        String selectKeyStr = super.getSelectKey(clickArgs, "areaRange", "all");
        param.getCustomParams().put("areaRange", Collections.singletonList(selectKeyStr));
    }
}
