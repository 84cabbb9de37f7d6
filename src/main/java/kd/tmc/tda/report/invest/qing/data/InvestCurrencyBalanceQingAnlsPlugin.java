/*
 * Builds chart data for the investment balance split into four currency buckets: CNY, USD, HKD and
 * all others. Offset rows are removed first. Balances are summed per bucket code 0 to 3, and
 * creatAbsentRow is asked to fill in any missing codes. A localized currency name column is then
 * derived from the code. Clicking the chart opens tda_investcurrencybalrpt.
 */
package kd.tmc.tda.report.invest.qing.data;

import java.util.Arrays;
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
import kd.tmc.tda.common.enums.CurrencyTypeEnum;
import kd.tmc.tda.common.helper.InvestDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class InvestCurrencyBalanceQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {
	protected static final String BALANCE = "balance";
	private static final String CURRENCY_NAME = "currencyname";
	private static final String CURRENCY_TYPE = "currencytype";
	

	@Override
	public List<Object[]> getColumnItems() {

		List<Object[]> fields = new LinkedList<>();
		fields.add(new Object[] { BALANCE,
				ResManager.loadKDString("投资理财余额", "InvestCurrencyQingAnlsPlugin_0", "tmc-tda-report", new Object[0]),
				QingFieldType.Number.toNumber(), false });
		fields.add(new Object[] { CURRENCY_NAME,
				ResManager.loadKDString("币种", "InvestCurrencyQingAnlsPlugin_1", "tmc-tda-report", new Object[0]),
				QingFieldType.String.toNumber(), false });
		fields.add(new Object[] { CURRENCY_TYPE,
				ResManager.loadKDString("币种种类", "InvestCurrencyQingAnlsPlugin_2", "tmc-tda-report", new Object[0]),
				QingFieldType.String.toNumber(), false });
		return fields;
	}

	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {

		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		Long baseCurrency = (Long) paramMap.get("basecurrency");
		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
		List<Long> orgIds = getOrgIds(paramMap);

		DataSet resultDs = InvestDataHelper.getInvestBalanceDataSet(this.getClass().getName(), orgIds, queryDate,
				baseCurrency, orgViewId);

		// Maps each row to a bucket code: CNY gives 0, USD gives 1, HKD gives 2, and any other
		// currency number, such as EUR, gives 3.
		String selectField = "amount as balance, frate, currency as currencyid, currencynumber,case when currencynumber = 'CNY' then 0 when currencynumber = 'USD' then 1 when currencynumber = 'HKD' then 2 else 3 end as currencytype";
		// Unlike the balance-by-type chart, offset rows are filtered out here rather than zeroed.
		resultDs = resultDs.filter("isoffset='0'").select(selectField);

		// Grouping by the code keeps only currencytype and the summed balance, so frate and the
		// currency fields selected above do not reach the output.
		resultDs = resultDs.groupBy(new String[] {CURRENCY_TYPE}).sum(BALANCE).finish().orderBy(new String[]{CURRENCY_TYPE});

		// Passes all four expected codes and a supplier of default values ("" and 0.0) to
		// creatAbsentRow, so the chart can show every bucket even when no investment uses that
		// currency.
		resultDs = DecisionAnlsHelper.creatAbsentRow(resultDs, CURRENCY_TYPE, Arrays.asList("0", "1", "2", "3"), 0,
				() -> new Object[] { "", 0.0 });
		
		// Turns the numeric code back into a display name through CurrencyTypeEnum; code 3 and
		// anything else unexpected map to OTHER.
		String currencyStr = String.format(
				"case when currencytype=0 then '%1$s' when currencytype=1 then '%2$s' when currencytype=2 then '%3$s' else '%4$s' end",
				CurrencyTypeEnum.CNY.getName(), CurrencyTypeEnum.USD.getName(), CurrencyTypeEnum.HKD.getName(),
				CurrencyTypeEnum.OTHER.getName());
		
		return resultDs.addField(currencyStr, CURRENCY_NAME);
	}

	@Override
	protected Set<String> getAmountFields() {
		return Collections.singleton(BALANCE);
	}

	@Override
	protected List<String> getLinkReport() {
		return Collections.singletonList("tda_investcurrencybalrpt");
	}

	@Override
	protected String getFormPrimaryKey(String reportId) {
		// The derived currency name is the linkage key.
		return CURRENCY_NAME;
	}
	
	@Override
	public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
	    super.fireLinkageInfo(ids, pageId, formId, appId);
	    IFormView view = SessionManager.getCurrent().getView(pageId);
	    ReportShowParameter param = new ReportShowParameter();
	    param.setFormId("tda_investcurrencybalrpt");
	    this.fireLinkageShowForm(view, param);
	}

}
