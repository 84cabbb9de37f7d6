/*
 * Builds the investment balance per organization for a Qing chart: the balances held at the query date,
 * offset investments left out, summed per organization in the base currency with a balance-weighted
 * expected rate. Clicking the chart opens tda_investorgbalancerpt.
 */
package kd.tmc.tda.report.invest.qing.data;

import java.util.Collections;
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
import kd.tmc.tda.common.helper.InvestDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * The column order below must match getDataSet's output once rateamt is removed.
 */
public class InvestOrgBalanceQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {
    private static final String ORG_NAME = "orgname";
    private static final String AMOUNT = "amount";
    private static final String AMOUNT_RATE = "amountrate";

    /**
     * The subclass replaces index 2 (amountrate), so this column order must be kept.
     */
    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[] {ORG_NAME, ResManager.loadKDString("组织名称", "InvestOrgBalanceQingAnlsPlugin_0",
                TMC_TDA_REPORT, new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[] {AMOUNT, ResManager.loadKDString("余额", "InvestOrgBalanceQingAnlsPlugin_1",
                TMC_TDA_REPORT, new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[] {AMOUNT_RATE, ResManager.loadKDString("预计收益率", "InvestOrgBalanceQingAnlsPlugin_2",
                TMC_TDA_REPORT, new Object[0]), QingFieldType.Number.toNumber(), false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // orgview must be present as a DynamicObject, and basecurrency must be a Long, or these
        // casts fail.
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        // Rows are the investment balances at the query date, in the base currency.
        DataSet ds = InvestDataHelper.getInvestBalanceDataSet(this.getClass().getName(), getOrgIds(paramMap),
                DecisionAnlsHelper.getQueryDate(paramMap), baseCurrency, orgViewId);
        // amount*frate summed per org is the numerator of the balance-weighted rate
        ds = ds.filter("isoffset = '0'").select("org, orgname, amount, amount*frate rateamt")
                .groupBy(new String[] {"org", ORG_NAME}).sum(AMOUNT).sum("rateamt").finish();
        // amountrate is the summed amount × frate over the summed amount. For example, 200 at 0.03
        // and 800 at 0.05 give 46 / 1000 = 0.046. A null or zero balance gives 0.00, and rateamt
        // is dropped once amountrate is set.
        return ds.addField("case when amount is null or amount = 0 then 0.00 else rateamt/amount end", AMOUNT_RATE)
                .removeFields("rateamt");
    }

    @Override
    protected Set<String> getAmountFields() {
        // Only the balance is an amount; the weighted rate is a ratio.
        return Collections.singleton(AMOUNT);
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_investorgbalancerpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // Rows are grouped by both org and orgname, so two orgs sharing a name give two rows with
        // the same click key.
        return ORG_NAME;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        // After the base handling, the report opened is always tda_investorgbalancerpt whatever
        // formId is passed, and the clicked ids are not put into its parameters.
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        param.setFormId("tda_investorgbalancerpt");
        fireLinkageShowForm(view, param);
    }
}
