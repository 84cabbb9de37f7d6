/*
 * Produces domestic versus foreign cash totals for a Qing chart. getDataSet loads fund rows for
 * the query date and selected organisations and drops offset rows. Each row is classed as domestic
 * (0) when isdomestic_fund is '1' or null, and foreign (1) otherwise. Available and restricted
 * balances are summed per currency and area type, and their total is added as amount.
 * DecisionAnlsHelper.creatAbsentRow is then given both area codes, and the numeric code is
 * replaced with a localized label. Clicking a chart element links to a detail report keyed on
 * areatype.
 */
package kd.tmc.tda.report.cash.qing.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 境内、境外的资金总额，需符合查询条件
 */
public class CashDomesticAndForeignQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String CURRENCY = "currency";
    private static final String AMOUNT = "amount";
    private static final String AREATYPE = "areatype";
    private static final String VALIBALANCE = "valibalance";
    private static final String REALRESTRICTEDAMT = "realrestrictedamt";

    /**
     * Label for area type 0; getDataSet writes this exact string into areatype, so it is also the
     * value linked reports are matched on.
     */
    public static String getDomesticType() {
        return ResManager.loadKDString("境内资金", "CashDomesticAndForeignQingAnlsPlugin_3", "tmc-tda-report", new Object[0]);
    }

    public static String getForeignType() {
        return ResManager.loadKDString("境外资金", "CashDomesticAndForeignQingAnlsPlugin_4", "tmc-tda-report", new Object[0]);
    }

    public List<Object[]> getColumnItems() {
        final List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{CURRENCY, ResManager.loadKDString("币种", "CashDomesticAndForeignQingAnlsPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{AMOUNT, ResManager.loadKDString("资金总额", "CashDomesticAndForeignQingAnlsPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{AREATYPE, ResManager.loadKDString("区域类型", "CashDomesticAndForeignQingAnlsPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        return field;
    }

    protected DataSet getDataSet(Map<String, Object> paramMap) {
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);

        List<Long> orgIds = getOrgIds(paramMap);
        // Only rows whose isoffset is the string '0' are kept.
        DataSet fundDs = CashFundsDataHelper.getFundDataSet(this.getClass().getName(), orgIds, queryDate, paramMap, false, true).filter("isoffset = '0' ");
        // realvalibalance is renamed to valibalance here, so the grouping sum and the amount
        // expression below refer to it as VALIBALANCE.
        String props = "currency,realvalibalance as valibalance,realrestrictedamt,"
                + "case when isdomestic_fund = '1' or isdomestic_fund is null then 0 else 1 end as areatype";
        fundDs = fundDs.select(props)
                .groupBy(new String[]{"currency", "areatype"}).sum(VALIBALANCE).sum(REALRESTRICTEDAMT).finish();
        // Adds amount per currency and area group; for example, valibalance 100 and
        // realrestrictedamt 20 give amount 120.
        fundDs = fundDs.addField(VALIBALANCE + " + " + REALRESTRICTEDAMT, AMOUNT);
        // The template row lists values in the data set's column order (currency, areatype,
        // valibalance, realrestrictedamt, amount), with all three amounts set to zero.
        fundDs = DecisionAnlsHelper.creatAbsentRow(fundDs, AREATYPE, Arrays.asList("0", "1"), 1,
                () -> new Object[]{"0", "", 0.0, 0.0, 0.0});
        // 区域类型设置名称
        String nameStr = String.format("case when %1$s=0 then '%2$s' else '%3$s' end", AREATYPE, getDomesticType(), getForeignType());
        // After this step areatype holds text, so getFormPrimaryKey makes linked reports match on
        // the domestic or foreign label, not on 0 or 1.
        return fundDs.updateField(AREATYPE, nameStr);
    }

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton(AMOUNT);
    }

    @Override
    protected List<String> getLinkReport() {
        // Two linked reports are declared; fireLinkageInfo opens whichever formId it is given,
        // while getShowFormId names the second.
        final List<String> list = new ArrayList<>(2);
        list.add("tda_cashdomandforrpt");
        list.add("tda_cashdomandforrpt2");
        return list;
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        return AREATYPE;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);

        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        // The target form comes from the formId argument instead of a fixed report id.
        param.setFormId(formId);
        fireLinkageShowForm(view, param);
    }

    @Override
    public String getShowFormId() {
        return "tda_cashdomandforrpt2";
    }
}
