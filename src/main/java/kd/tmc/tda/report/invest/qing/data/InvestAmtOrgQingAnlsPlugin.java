/*
 * Builds the investment comparison by organization for a Qing chart. getDataSet loads the period rows
 * of the chosen organizations in the base currency and sums them per organization and period into the
 * average principal, the expected profit and an amount-weighted rate, with the period label and a click
 * key. filterResultDataSet keeps the period chosen on the page.
 */
package kd.tmc.tda.report.invest.qing.data;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.enums.DateRangeEnum;
import kd.tmc.tda.common.helper.InvestCostDateHelper;
import kd.tmc.tda.common.helper.InvestDataHelper;
import kd.tmc.tda.common.helper.TdaCommonHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.invest.helper.InvestReportDataHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description: 投资组织对比分析
 */
public class InvestAmtOrgQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

    /**
     * These constants name the fields in the column list, the data set expressions, the click key
     * and the linkage parameter, so one rename changes every place they are used.
     */
    private static final String ORG_NAME = "orgname";
    private static final String AVG_PRINCIPLE = "avgprinciple";
    private static final String EXPECT_PROFIT = "expectprofit";
    private static final String AVG_RATE = "avgrate";
    private static final String CUSTOM_TYPE = "customtype";
    private static final String DATE = "date";
    private static final String DATE_TYPE = "datetype";
    private static final String CLICK = "click";

    /**
     * The subclass replaces index 3 (avgrate), so this column order must be kept.
     */
    @Override
    public List<Object[]> getColumnItems() {
        // The keys and order here must match the fields left by getDataSet after rateamt is
        // removed.
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[] {ORG_NAME, ResManager.loadKDString("组织名称", "InvestOrgAmoutRateQingAnlsPlugin_0",
                TMC_TDA_REPORT), QingFieldType.String.toNumber(), false});
        fields.add(new Object[] {AVG_PRINCIPLE, ResManager.loadKDString("累计金额", "InvestOrgAmoutRateQingAnlsPlugin_1",
                TMC_TDA_REPORT), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[] {EXPECT_PROFIT, ResManager.loadKDString("收益", "InvestOrgAmoutRateQingAnlsPlugin_2",
                TMC_TDA_REPORT), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[] {AVG_RATE, ResManager.loadKDString("平均收益率", "InvestOrgAmoutRateQingAnlsPlugin_3",
                TMC_TDA_REPORT), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[] {CUSTOM_TYPE, ResManager.loadKDString("期间类型", "InvestOrgAmoutRateQingAnlsPlugin_4",
                TMC_TDA_REPORT), QingFieldType.String.toNumber(), false});
        fields.add(new Object[] {DATE, ResManager.loadKDString("期间", "InvestOrgAmoutRateQingAnlsPlugin_5",
                TMC_TDA_REPORT), QingFieldType.String.toNumber(), false});
        fields.add(new Object[] {DATE_TYPE, ResManager.loadKDString("期间排序", "InvestOrgAmoutRateQingAnlsPlugin_6",
                TMC_TDA_REPORT), QingFieldType.Int.toNumber(), false});
        fields.add(new Object[] {CLICK, ResManager.loadKDString("穿透字段", "InvestOrgAmoutRateQingAnlsPlugin_7",
                TMC_TDA_REPORT), QingFieldType.String.toNumber(), false});
        return fields;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // orgview must be present as a DynamicObject, and basecurrency must be a Long, or the
        // casts below fail.
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long currencyId = (Long) paramMap.get("basecurrency");
        // The same query date selects the data and builds the period labels in parseDateType, so
        // labels and rows refer to the same periods.
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // every period type is loaded; the chosen period is applied in filterResultDataSet
        DataSet ds = InvestDataHelper.getInvestDataSet(this.getClass().getName(), getOrgIds(paramMap), queryDate,
                currencyId, orgViewId, DateRangeEnum.ALL);
        // avgprinciple*expectrate summed per group gives the numerator of the amount-weighted rate
        ds = ds.select("org, orgname, customtype, datetype, avgprinciple, expectprofit, avgprinciple*expectrate rateamt")
                .groupBy(new String[] {"org", ORG_NAME, CUSTOM_TYPE, DATE_TYPE})
                .sum(AVG_PRINCIPLE).sum(EXPECT_PROFIT).sum("rateamt").finish();
        // datetype is used as an index into the period labels of the query date, and a datetype
        // outside that array gets an empty label.
        ds = InvestReportDataHelper.parseDateType(ds, queryDate);
        // avgrate is the summed weighted rates over the summed principal. For example, 100 at 0.02
        // and 300 at 0.04 give 14 / 400 = 0.035. A null or zero principal yields 0.00 instead of
        // dividing. click joins period type and datetype, e.g. type A with datetype 2 gives A_2.
        // rateamt is removed only after avgrate has used it.
        return ds.addFields(new String[] {"case when avgprinciple is null or avgprinciple = 0 then 0.00 else rateamt/avgprinciple end",
                "concat(customtype,'_',datetype)"}, new String[] {AVG_RATE, CLICK}).removeFields("rateamt");
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> filterParam) {
        // The period type and period label are taken from the page cache and the filter parameters
        // under the customtype and date keys.
        Pair<String, String> typeLinkValue = TdaCommonHelper.getTypeLinkValue(getPageCache(), filterParam, CUSTOM_TYPE, DATE);
        // InvestCostDateHelper does the filtering with the chosen type and period, so rows of
        // other periods loaded by getDataSet are dropped here.
        return InvestCostDateHelper.getAfterFilterDataSet(ds, typeLinkValue.getLeft(), true, typeLinkValue.getRight(), filterParam);
    }

    @Override
    protected Set<String> getAmountFields() {
        // avgrate is a ratio and is left out of the amount fields, as are the non-numeric columns.
        Set<String> fields = new HashSet<>(4);
        fields.add(AVG_PRINCIPLE);
        fields.add(EXPECT_PROFIT);
        return fields;
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_investamtorgrpt");
    }

    /**
     * Clicked rows are identified by their click value, so the ids passed to fireLinkageInfo are
     * customtype_datetype keys.
     */
    @Override
    protected String getFormPrimaryKey(String reportId) {
        return CLICK;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        // The base handling runs first, then the linked report is opened on the same page's view.
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        // Only the first clicked key is passed, under the click parameter, and an empty ids list
        // throws IndexOutOfBoundsException here.
        param.getCustomParams().put(CLICK, ids.get(0));
        // The form opened is the one named by the formId argument.
        param.setFormId(formId);
        fireLinkageShowForm(view, param);
    }
}
