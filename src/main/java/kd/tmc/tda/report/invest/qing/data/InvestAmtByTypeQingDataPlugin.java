/*
 * Builds the distribution of investment amount, profit and average rate by investment type for a
 * Qing chart. getDataSet loads investment rows for all period types and sums them per period type,
 * period and investment type. It then derives the period labels, the type labels, an
 * amount-weighted rate and a click key. filterResultDataSet narrows the rows to the period chosen
 * on the page. The click column is the key passed to the linked report when a point is clicked.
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
 * @Description: 投资金额分布
 */
public class InvestAmtByTypeQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

	private static final String AMOUNT = "amount";
	private static final String PROFIT = "profit";
	private static final String AVG_RATE = "avgrate";
	private static final String CLICK = "click";
	private static final String CUSTOM_TYPE = "customtype";
	private static final String DATE_TYPE = "datetype";
	private static final String INVEST_TYPE = "investtype";
	private static final String DATE = "date";

	/**
	 * The subclass replaces index 3 (avgrate), so this column order must be kept.
	 */
	public List<Object[]> getColumnItems() {

		List<Object[]> fields = new LinkedList<>();
		fields.add(new Object[] { INVEST_TYPE, ResManager.loadKDString("投资类型", "InvestAmtSumQingDataPlugin_7",
				"tmc-tda-report"), QingFieldType.String.toNumber(), false });
		fields.add(new Object[] { AMOUNT, ResManager.loadKDString("累计金额", "InvestAmtSumQingDataPlugin_0",
				"tmc-tda-report"), QingFieldType.Number.toNumber(), false });
		fields.add(new Object[] { PROFIT, ResManager.loadKDString("收益", "InvestAmtSumQingDataPlugin_1",
				"tmc-tda-report"), QingFieldType.Number.toNumber(), false });
		fields.add(new Object[] { AVG_RATE, ResManager.loadKDString("平均收益率", "InvestAmtSumQingDataPlugin_2",
				"tmc-tda-report"), QingFieldType.Number.toNumber(), false });
		fields.add(new Object[] { CUSTOM_TYPE, ResManager.loadKDString("区间类型", "InvestAmtSumQingDataPlugin_3",
				"tmc-tda-report"), QingFieldType.String.toNumber(), false });
		fields.add(new Object[] { DATE, ResManager.loadKDString("日期", "InvestAmtSumQingDataPlugin_4",
				"tmc-tda-report"), QingFieldType.String.toNumber(), false });
		fields.add(new Object[] { DATE_TYPE, ResManager.loadKDString("日期排序", "InvestAmtSumQingDataPlugin_5",
				"tmc-tda-report"), QingFieldType.Int.toNumber(), false });
		fields.add(new Object[] { CLICK, ResManager.loadKDString("穿透字段", "InvestAmtSumQingDataPlugin_6",
				"tmc-tda-report"), QingFieldType.String.toNumber(), false });
		return fields;
	}

	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		// 根据组织和货币获取投资数据
		Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		// The base currency id must be a Long in the parameters, or the cast fails.
		Long currencyId = (Long) paramMap.get("basecurrency");
		List<Long> orgIdSet = getOrgIds(paramMap);
		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
		// DateRangeEnum.ALL loads all period types, so the period choice is applied later in
		// filterResultDataSet rather than here.
		DataSet allDs = InvestDataHelper.getInvestDataSet(this.getClass().getName(),
				orgIdSet, queryDate, currencyId, orgViewId, DateRangeEnum.ALL);

		// The rate is kept per row so that amount*rate can be summed below. The weighted average
		// cannot be recovered from summed rates alone.
		allDs = allDs.select(
				"avgprinciple amount, " + "expectprofit profit, expectrate rate, customtype, datetype, investtype");
		// 分组，汇总
		DataSet groupDs = allDs.groupBy(new String[] { CUSTOM_TYPE, DATE_TYPE, INVEST_TYPE }).sum(AMOUNT).sum(PROFIT)
				.sum("amount*rate", "rateamount").finish();
		// parseDateType runs with the query date to label periods, and parseInvestType then
		// converts investment type values. Both run before the derived fields are added.
		DataSet resultSet = InvestReportDataHelper.parseDateType(groupDs, queryDate);
		resultSet = InvestReportDataHelper.parseInvestType(resultSet);
		// avgrate is rateamount over amount. For example, 200 at 2 and 200 at 4 give 1200/400 = 3.
		// A zero or null amount gives 0.00 instead of dividing by zero. click joins customtype and
		// datetype, for example "x_2".
		return resultSet
				.addFields(
						new String[] {
								"case when amount is null or amount=0 then 0.00 else rateamount/amount end",
								"concat(customtype,'_',datetype)" }, new String[] { AVG_RATE, CLICK });
	}

	@Override
	protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> filterParam) {
		// 获取页面选中的期间类型和期间
		Pair<String, String> typeLinkValue = TdaCommonHelper.getTypeLinkValue(getPageCache(), filterParam, CUSTOM_TYPE,
				DATE);
		String customType = typeLinkValue.getLeft();
		String date = typeLinkValue.getRight();
		// The true flag and the filter parameters are passed unchanged, so the filtering itself is
		// defined by InvestCostDateHelper.
		return InvestCostDateHelper.getAfterFilterDataSet(ds, customType, true, date, filterParam);
	}

	@Override
	protected Set<String> getAmountFields() {
		// Only amount and profit are reported as amount fields. avgrate is a ratio and is not
		// included.
		Set<String> fields = new HashSet<>(4);
		fields.add(AMOUNT);
		fields.add(PROFIT);
		return fields;
	}

	@Override
	protected List<String> getLinkReport() {
		// Id of the report opened on drill-through.
		return Collections.singletonList("tda_investamtsumrpt");
	}

	@Override
	public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
		super.fireLinkageInfo(ids, pageId, formId, appId);

		IFormView view = SessionManager.getCurrent().getView(pageId);
		ReportShowParameter param = new ReportShowParameter();
		// Only the first clicked id is forwarded, so ids must not be empty.
		param.getCustomParams().put(CLICK, ids.get(0));
		param.setFormId(formId);
		fireLinkageShowForm(view, param);
	}

	@Override
	protected String getFormPrimaryKey(String reportId) {
		// The click column is the key for every report id, matching the value fireLinkageInfo
		// forwards.
		return CLICK;
	}
}
