/*
 * Builds the investment balance chart data grouped by investment type, with a balance-weighted
 * expected return rate per type. getColumnItems declares the three output columns: balance, frate
 * and investtype. getDataSet fills them from InvestDataHelper's investment rows, zeroing offset
 * rows instead of dropping them, then summing per type and dividing back into a rate.
 * fireLinkageInfo opens the tda_investbybalancerpt detail report when a chart item is clicked.
 */
package kd.tmc.tda.report.invest.qing.data;

import java.util.Collections;
import java.util.Date;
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
import kd.tmc.tda.report.invest.helper.InvestReportDataHelper;

public class InvestBalanceByTypeQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin {
	private static final String AMOUNT = "amount";
	private static final String BALANCE = "balance";
	private static final String EXP_RATE = "frate";
	private static final String INVEST_TYPE = "investtype";
	private static final String ISOFFSET = "isoffset";


	@Override
	public List<Object[]> getColumnItems() {
		List<Object[]> fields = new LinkedList<>();
		fields.add(new Object[] { BALANCE,
				ResManager.loadKDString("余额", "InvestByBalanceDataPlugin_0", "tmc-tda-report", new Object[0]),
				QingFieldType.Number.toNumber(), false });
		fields.add(new Object[] { EXP_RATE,
				ResManager.loadKDString("预计收益率", "InvestByBalanceDataPlugin_2", "tmc-tda-report", new Object[0]),
				QingFieldType.Number.toNumber(), false });
		fields.add(new Object[] { INVEST_TYPE,
				ResManager.loadKDString("投资类型", "InvestAmtSumQingDataPlugin_7", "tmc-tda-report", new Object[0]),
				QingFieldType.String.toNumber(), false });
		
		
		return fields;
	}

	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		Long currencyId = (Long) paramMap.get("basecurrency");
		List<Long> orgIdSet = getOrgIds(paramMap);
	    Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);

		// frate is replaced by amount * frate so that summing it per group gives the numerator of
		// an amount-weighted rate, e.g. 100 at 3 becomes 300.
		DataSet investBalanceDataSet = InvestDataHelper
				.getInvestDataSet(this.getClass().getName(), orgIdSet, queryDate, currencyId, orgViewId, null)
				.select(new String[] { AMOUNT, "amount * frate as frate", INVEST_TYPE, ISOFFSET });

		// With the second argument true, index 0 holds the rows matching isoffset = '1' and index
		// 1 holds all the rest.
		DataSet[] splitSets = investBalanceDataSet.splitByFilter(new String[] { "isoffset = '1'" }, true);
		// Offset rows keep their investtype but contribute nothing, so a type that has only offset
		// rows still appears as a group with zero balance.
		DataSet offsetSet = splitSets[0].updateField(AMOUNT, "0").updateField(EXP_RATE, "0.0");
		investBalanceDataSet = splitSets[1].union(offsetSet);

		// The amount sum is emitted as balance, and frate becomes the summed weighted numerator:
		// rows 100 at 3 and 300 at 5 give balance 400 and frate 1800.
		investBalanceDataSet = investBalanceDataSet.groupBy(new String[] { INVEST_TYPE}).sum(AMOUNT, "balance").sum("frate").finish();
		
		// Dividing the weighted numerator by the balance yields the weighted average, 1800 / 400 =
		// 4.5; a null or zero balance, such as an all-offset type, yields 0.00 and avoids a
		// division by zero.
		investBalanceDataSet = investBalanceDataSet.updateField(EXP_RATE,"case when balance is null or balance = 0 then 0.00 else frate/" + BALANCE + " end");
		
		return InvestReportDataHelper.parseInvestType(investBalanceDataSet);
		
		
	}

	@Override
	protected Set<String> getAmountFields() {
		return Collections.singleton(BALANCE);
	}

	@Override
	protected List<String> getLinkReport() {
		return Collections.singletonList("tda_investbybalancerpt");
	}

	/**
	 * investtype is the key used for linkage, whatever report id is passed.
	 */
	@Override
	protected String getFormPrimaryKey(String reportId) {
		return INVEST_TYPE;
	}

	@Override
	public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
		super.fireLinkageInfo(ids, pageId, formId, appId);
		
		 IFormView view = SessionManager.getCurrent().getView(pageId);
		    ReportShowParameter showParameter = new ReportShowParameter();
		    showParameter.setFormId("tda_investbybalancerpt");
		    showParameter.setCaption(ResManager.loadKDString("投资理财品种余额分布表", "InvestBalanceByTypeQingDataPlugin_0", "tmc-tda-report", new Object[0]));
		    fireLinkageShowForm(view, showParameter);
	}
}
