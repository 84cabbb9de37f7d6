/*
 * Produces a single-row total of the investment balance for the selected orgs, currency and date.
 * The total goes in a column named banalce, with offset rows counted as zero. Clicking it opens
 * the tda_investbybalancerpt report with a localized caption.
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

public class InvestByBalanceDataPlugin extends AbstractDecisionAnlsQingDataPlugin {
	
	private static final String AMOUNT = "amount";
	/**
	 * The column key is the literal "banalce". Column items, the sum alias, the amount fields and
	 * the linkage key all use this constant, so they must stay consistent.
	 */
	private static final String BALANCE = "banalce";
	private static final String ISOFFSET = "isoffset";
	

	@Override
	public List<Object[]> getColumnItems() {
		List<Object[]> fields = new LinkedList<>();
		fields.add(new Object[] { BALANCE,
				ResManager.loadKDString("余额", "InvestByBalanceDataPlugin_0", "tmc-tda-report", new Object[0]),
				QingFieldType.Number.toNumber(), false });
		
		
		return fields;
	}

	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		List allorgids = getOrgIds(paramMap);
		// Stores the resolved org ids back into the shared parameter map under allorgids, so later
		// readers of the same map see them.
		paramMap.put("allorgids", allorgids);
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		Long baseCurrency = (Long) paramMap.get("basecurrency");
		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
		DataSet investBalanceDataSet = InvestDataHelper.getInvestBalanceDataSet(createAlgoKey(""), allorgids, queryDate,
				baseCurrency, orgViewId).select(new String[] { AMOUNT, ISOFFSET });
		// Offset rows are kept but zeroed, so they cannot change the total.
		investBalanceDataSet = investBalanceDataSet.updateField(AMOUNT, "case when isoffset = '1' then 0.00 else amount end");
		// groupBy with no fields aggregates the whole set into one row, summing amount into
		// banalce.
		return investBalanceDataSet.groupBy().sum(AMOUNT, BALANCE).finish();
		
	}

	@Override
	protected Set<String> getAmountFields() {
		return Collections.singleton(BALANCE);
	}

	@Override
	protected List<String> getLinkReport() {
		return Collections.singletonList("tda_investbybalancerpt");
	}

	@Override
	protected String getFormPrimaryKey(String reportId) {
		// The balance column serves as the linkage key, since the result has no grouping field.
		return BALANCE;
	}
	
	@Override
	public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
		super.fireLinkageInfo(ids, pageId, formId, appId);
		IFormView view = SessionManager.getCurrent().getView(pageId);
		ReportShowParameter showParameter = new ReportShowParameter();
		showParameter.setFormId("tda_investbybalancerpt");
		showParameter.setCaption(ResManager.loadKDString("投资理财余额表", "InvestByBalanceDataPlugin_1", "tmc-tda-report", new Object[0]));
		fireLinkageShowForm(view, showParameter);
	}

	
}
