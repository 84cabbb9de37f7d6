/*
 * Supplies a chart data source that ranks organizations by cash, split into available and
 * restricted funds. getDataSet sums fund rows per company, joins them onto the whole organization
 * tree of the chosen view, and rolls child amounts up the levels. It then keeps the second-level
 * units under the current organization, or all resolved organizations when there are none, drops
 * empty units and sorts by total. On mobile, getFormShowParameter builds a floating list of the
 * units and rewrites the request parameters into plain ids for it.
 */
package kd.tmc.tda.report.cash.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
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
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class CashDistributionByOrgAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

    public List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"realvalibalance", ResManager.loadKDString("可用资金", "CashDistributionByOrgAnlsPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"realrestrictedamt", ResManager.loadKDString("受限资金", "CashDistributionByOrgAnlsPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"orgname", ResManager.loadKDString("单位名称", "CashDistributionByOrgAnlsPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"total", ResManager.loadKDString("合计", "CashDistributionByOrgAnlsPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        return field;
    }

    protected DataSet getDataSet(Map<String, Object> paramMap) {
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // Both org and orgview must be present in paramMap as objects; their ids pick the tree and
        // the current node.
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long currentOrgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        List<Long> allOrgIds = getOrgIds(paramMap);
        DataSet dataSet = CashFundsDataHelper.getFundDataSet(getClass().getName(), allOrgIds, queryDate, paramMap, false, true);
        // One row per company with its available and restricted totals.
        dataSet = dataSet.groupBy(new String[]{"company"}).sum("realvalibalance").sum("realrestrictedamt").finish();
        DataSet allOrgDataSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);

        // 组织树关联金额集
        List<String> sumFields = getSumField();
        String[] selectFields = DecisionAnlsHelper.getSelectField(sumFields);
        // Replaces the first select field so the unit caption comes from mixorgname under the name
        // orgname.
        selectFields[0] = "mixorgname as orgname";
        // Starting from the tree keeps every unit of the view, including those without fund rows,
        // so the roll-up can reach parents that hold no funds themselves.
        DataSet ds = allOrgDataSet.leftJoin(dataSet).on("rowid", "company").select(selectFields).finish();

        // 累计子单位数据
        DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(ds, sumFields, "orgid,orgname");

        // 获取二级单位
        List<Long> subOrgIds;
        // Falls back to all resolved organizations when no second-level units come back.
        List<Long> secondOrgIds = TmcOrgDataHelper.getSecondOrgIdsForCache(orgViewId, currentOrgId, true);
        if (EmptyUtil.isNoEmpty(secondOrgIds)) {
            subOrgIds = secondOrgIds;
        } else {
            subOrgIds = allOrgIds;
        }
        // 过滤二级单位数据
        if (CollectionUtils.isNotEmpty(subOrgIds)) {
            // Keeps only units in subOrgIds; the list is bound as a named filter parameter.
            sumDataSet = sumDataSet.filter("orgid in subOrgIds", Collections.singletonMap("subOrgIds", subOrgIds));
        }
        // 过滤数据为0的单位并排序
        sumDataSet = sumDataSet.filter("realvalibalance > 0 or realrestrictedamt > 0").addField("realvalibalance+realrestrictedamt", "total").orderBy(new String[]{"total desc"});
        return sumDataSet;
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_cashdistbyorgrpt");
    }

    /**
     * Always opens the organization distribution report, whatever formId is passed.
     */
    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("tda_cashdistbyorgrpt");
        this.fireLinkageShowForm(view, parameter);
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        return "orgname";
    }

    /**
     * Only the two fund columns are listed; total is not.
     */
    @Override
    protected Set<String> getAmountFields() {
        Set<String> fields = new HashSet<>(4);
        fields.add("realvalibalance");
        fields.add("realrestrictedamt");
        return fields;
    }

    /**
     * Returns null outside mobile. On mobile it adds a caption and params only when org, orgview
     * and currency are all present. In that case it changes the caller's paramMap, replacing those
     * three objects with their ids (the org id also goes in as rootorgid), then stores the map as
     * the params custom parameter. If any of the three is missing, the list opens without caption
     * or params.
     */
    public FormShowParameter getFormShowParameter(JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap, boolean isMobile) {
        if(isMobile) {
            MobileListShowParameter showParameter = new MobileListShowParameter();
            showParameter.setShowTitle(true);
            showParameter.setAppId("tda");
            showParameter.setFormId("bos_moblist");
            showParameter.setBillFormId("tda_cashorgmore_m");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            DynamicObject org = (DynamicObject)paramMap.getOrDefault("org", null);
            DynamicObject orgView = (DynamicObject)paramMap.getOrDefault("orgview", null);
            DynamicObject currency = (DynamicObject)paramMap.getOrDefault("currency", null);
            if(org != null && orgView != null && currency != null) {
                showParameter.setCaption(org.getString("name"));
                paramMap.put("orgid", org.getLong("id"));
                paramMap.put("rootorgid", org.getLong("id"));
                paramMap.put("orgviewid", orgView.getLong("id"));
                paramMap.put("currencyid", currency.getLong("id"));
                paramMap.remove("org");
                paramMap.remove("orgview");
                paramMap.remove("currency");
                showParameter.getCustomParams().put("params", paramMap);
                return showParameter;
            }
            return showParameter;
        }

        return null;
    }

    /**
     * Names of the two summed fund columns, used both to build the select after the join and for
     * the level roll-up.
     */
    private List<String> getSumField(){
        List<String> fields = new ArrayList<>(2);
        fields.add("realvalibalance");
        fields.add("realrestrictedamt");
        return fields;
    }
}
