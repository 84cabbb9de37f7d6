/*
 * Builds the list data source for liquidity indicators broken down by organization. getDataSet
 * first replaces the querydate parameter with the real query date from LiquidityDataCheckHelper,
 * then loads rows through LiquidityIndicatorDetailHelper. It keeps only rows whose rowid is the
 * selected org or one of its second-level orgs in the selected org view. Rows are keyed by org
 * name, and linking opens the tda_liquidity_inddet report; the chart subclass reuses this pipeline
 * through super.getDataSet.
 */
package kd.tmc.tda.report.liquidity.qing;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.tda.common.helper.LiquidityDataCheckHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.liquidity.helper.LiquidityIndicatorDetailHelper;

/**
 * <p>
 * 流动性指标分析 - 数据源（清单）插件对象
 * </p>
 *
 **/
public class LiquidityIndicatorDetailQingDataListPlugin extends AbstractDecisionAnlsQingDataPlugin {
    @Override
    public List<Object[]> getColumnItems() {
        // Each column entry holds the field key, the localized label, the Qing field type number
        // and a boolean flag, in display order.
        List<Object[]> field = new LinkedList<Object[]>();
        field.add(new Object[] { "orgname", ResManager.loadKDString("单位名称", "LiquidityIndicatorDetailQingDataListPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false });
        field.add(new Object[] { "assetsdebtrate", ResManager.loadKDString("资产负债率", "LiquidityIndicatorQingDataListPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "intdebtrate", ResManager.loadKDString("有息负债率", "LiquidityIndicatorQingDataListPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "quickratio", ResManager.loadKDString("速动比例", "LiquidityIndicatorQingDataListPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "flowratio", ResManager.loadKDString("流动比例", "LiquidityIndicatorQingDataListPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "intcoverratio", ResManager.loadKDString("利息保障倍数", "LiquidityIndicatorQingDataListPlugin_5", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "duethreemonthamt", ResManager.loadKDString("3个月内到期有息债务", "LiquidityIndicatorQingDataListPlugin_6", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "fundduethreemthratio", ResManager.loadKDString("货币资金对3个月内到期债务覆盖倍数", "LiquidityIndicatorQingDataListPlugin_7", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "duethreemonthratio", ResManager.loadKDString("3个月内到期债务占比", "LiquidityIndicatorQingDataListPlugin_8", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false });
        return field;

    }

    @Override
    protected Object translateCellDisplay(String field, Object value, Row rs) {
        // The amount is shown with six decimals rounded half up; the cast assumes every value in
        // this column is a BigDecimal.
        if("duethreemonthamt".equals(field)){
            return  ((BigDecimal) value).setScale(6, BigDecimal.ROUND_HALF_UP);
        }else{
            return value;
        }
    }

    @Override
    protected Set<String> getAmountFields() {
        // Declares duethreemonthamt as the only amount field for the base class.
        Set<String> fields = new HashSet<>();
        fields.add("duethreemonthamt");
        return fields;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        //计算实际查询日期
        Date realQueryDate = LiquidityDataCheckHelper.getRealQueryDate(paramMap);
        // The real date is written back into paramMap, so the helper and any later reader of
        // querydate see the corrected date.
        paramMap.put("querydate", realQueryDate);
        DataSet ds = LiquidityIndicatorDetailHelper.getDataSet(paramMap);
        return filterDataSet(ds,paramMap);
    }

    /**
     * 过滤 查询参数外的单位
     * @param ds
     * @param paramMap
     */
    private DataSet filterDataSet(DataSet ds,  Map<String, Object> paramMap) {
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // The final true argument is passed through to the cached lookup, and the returned list
        // may be null.
        List<Long> secondOrgIds = TmcOrgDataHelper.getSecondOrgIdsForCache(orgViewId, orgId, true);
        if(secondOrgIds == null){
            // With no second-level orgs, the filter keeps only the selected org itself.
            secondOrgIds = Collections.singletonList(orgId);
        }else {
            // Adding the selected org keeps its own row alongside the rows of its second-level
            // orgs.
            secondOrgIds.add(orgId);
        }
        // The id list is bound as a named parameter of the filter expression, so rowid must hold
        // org ids.
        return ds.filter("rowid in secondOrgIds", Collections.singletonMap("secondOrgIds", secondOrgIds));
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // The org name identifies a row when linking.
        return "orgname";
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_liquidity_inddet");
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        // The clicked ids are not passed on; the linked report opens from the current page view
        // with a fresh show parameter.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("tda_liquidity_inddet");
        fireLinkageShowForm(view, parameter);
    }
}
