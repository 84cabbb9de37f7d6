/*
 * Builds an investment comparison by financial institution for a Qing chart. getDataSet loads
 * investment rows for the chosen organizations, currency and query date and sums them per
 * institution and period. filterResultDataSet keeps only the chosen period and keeps the ten
 * largest banks by name. It merges the remaining banks into one row and labels the other
 * institution types by type. It then derives an amount-weighted rate and a click key, which
 * getFormPrimaryKey and fireLinkageInfo pass to the linked report.
 */
package kd.tmc.tda.report.invest.qing.data;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.tda.common.enums.DateRangeEnum;
import kd.tmc.tda.common.helper.InvestCostDateHelper;
import kd.tmc.tda.common.helper.InvestDataHelper;
import kd.tmc.tda.common.helper.TdaCommonHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.invest.helper.InvestReportDataHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description: 投资机构对比分析
 */
public class InvestAmtBankQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin{

	private static final String BANKNAME = "bankname";
	private static final String AMOUNT ="amount";
	private static final String PROFIT ="profit";
	private static final String RATEAMT ="rateamt";
	private static final String PROFIT_RATE = "profitrate";
	private static final String CUSTOM_TYPE = "customtype";
	private static final String DATE = "date";
	private static final String DATE_TYPE = "datetype";
	private static final String CLICK = "click";
	/**
	 * Number of banks kept by name; banks beyond this count by amount are merged.
	 */
	private static final int TOP = 10;
	
	/**
	 * The subclass replaces the entry at index 3, so profitrate must stay fourth in this order.
	 */
	@Override
	public List<Object[]> getColumnItems(){
		List<Object[]> field = new LinkedList<>();
		field.add(new Object[] {BANKNAME, ResManager.loadKDString("机构名称","InvestBankAmtQingAnlsPlugin_2",
			"tmc-tda-report"), QingFieldType.String.toNumber(),false});
		field.add(new Object[] {AMOUNT, ResManager.loadKDString("累计金额","InvestBankAmtQingAnlsPlugin_3",
			"tmc-tda-report"), QingFieldType.Number.toNumber(),false});
		field.add(new Object[] {PROFIT, ResManager.loadKDString("收益","InvestBankAmtQingAnlsPlugin_4",
			"tmc-tda-report"), QingFieldType.Number.toNumber(),false });
		field.add(new Object[] {PROFIT_RATE, ResManager.loadKDString("平均收益率","InvestBankAmtQingAnlsPlugin_5",
			"tmc-tda-report"), QingFieldType.Number.toNumber(),false });
		field.add(new Object[] {"qingsort", ResManager.loadKDString("排序","InvestBankAmtQingAnlsPlugin_6",
			"tmc-tda-report"), QingFieldType.Number.toNumber(),false });
		field.add(new Object[] {CUSTOM_TYPE, ResManager.loadKDString("期间类型","InvestBankAmtQingAnlsPlugin_7",
			"tmc-tda-report"), QingFieldType.String.toNumber(),false });
		field.add(new Object[] {DATE, ResManager.loadKDString("期间","InvestBankAmtQingAnlsPlugin_8",
			"tmc-tda-report"), QingFieldType.String.toNumber(),false });
		field.add(new Object[] {DATE_TYPE, ResManager.loadKDString("期间排序","InvestBankAmtQingAnlsPlugin_9",
			"tmc-tda-report"), QingFieldType.Int.toNumber(),false });
		field.add(new Object[] { CLICK, ResManager.loadKDString("穿透字段","InvestBankAmtQingAnlsPlugin_10",
			"tmc-tda-report"), QingFieldType.String.toNumber(),false });
		return field;
	}
	
	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		List<Long> orgIds = getOrgIds(paramMap);
		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
		long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
		Long baseCurrency = (Long) paramMap.get("basecurrency");
		// DateRangeEnum.ALL loads every period type at once, so the period chosen on the page is
		// applied later in filterResultDataSet.
		DataSet ds = InvestDataHelper.getInvestDataSet(this.getClass().getName(),orgIds, queryDate, baseCurrency, orgViewId, DateRangeEnum.ALL);
		// rateamt is principal times rate for each row; summing it with amount lets the rate be
		// averaged by amount after any regrouping. Grouping includes finorgtype so the filter can
		// later split rows by institution type.
		ds = ds.select("finorgtype,customtype,datetype,bankcatename bankname,bankcateid bankcate,avgprinciple amount,expectprofit profit,avgprinciple*expectrate rateamt")
				.groupBy(new String[] {"finorgtype","customtype","datetype","bankname","bankcate"})
				.sum(AMOUNT)
				.sum(PROFIT)
				.sum(RATEAMT)
				.finish();
		return InvestReportDataHelper.parseDateType(ds,queryDate);
	}
	
	@Override
	protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> filterParam) {
		
		// The chosen period type and period come through the page cache and filter parameters, so
		// the chart follows the selection on the page.
		Pair<String, String> typeLinkValue = TdaCommonHelper.getTypeLinkValue(getPageCache(), filterParam, CUSTOM_TYPE, DATE);
		String customType = typeLinkValue.getLeft();
		String date = typeLinkValue.getRight();
		DataSet finorgds = InvestCostDateHelper.getAfterFilterDataSet(ds,customType,true,date,filterParam);
		// With the last argument true the split returns one more dataset for rows matching none of
		// the conditions, which is why index 3 exists and is used below.
		DataSet[] splitDataSets = finorgds.splitByFilter(new String[]{
				"finorgtype = '0'",
				"finorgtype = '3'",
				"finorgtype = '1'"
		},true);
		// Only finorgtype '0' rows go through the top-ten split and are named per bank. The right
		// side is null when nothing is left beyond the top ten, and the null check below depends
		// on that.
		Pair<DataSet, DataSet> topBankDsPair = DecisionAnlsHelper.splitTopBank(splitDataSets[0], AMOUNT, TOP);
		
		DataSet topBankDs = groupBy(topBankDsPair.getLeft()).orderBy(new String[] {"amount desc"});
		DataSet unionDs;
		if(topBankDsPair.getRight()!=null) {
			// updateField takes an expression, so the label carries its own quotes and is a string
			// literal. Renaming before grouping merges all remaining banks into one row per
			// period.
			DataSet otherBankDs= groupBy(topBankDsPair.getRight().updateField(BANKNAME, ResManager.loadKDString("'其他银行'","InvestBankAmtQingAnlsPlugin_0","tmc-tda-report")));
			unionDs = topBankDs.union(otherBankDs);
		}
		else {
			unionDs=topBankDs;
		}
		// Type '3' rows are named after FINCOMP and type '1' rows after CLEARINGHOUSE, each
		// collapsed to one row per period.
		DataSet financeDataSet =  groupBy(splitDataSets[1].updateField(BANKNAME, "'"+FinOrgTypeEnum.FINCOMP.getName()+"'"));
		DataSet clearingHouseSet =  groupBy(splitDataSets[2].updateField(BANKNAME, "'"+FinOrgTypeEnum.CLEARINGHOUSE.getName()+"'"));
		DataSet otherFinorgDataSet =  groupBy(splitDataSets[3].updateField(BANKNAME,ResManager.loadKDString("'其他金融机构'","InvestBankAmtQingAnlsPlugin_1","tmc-tda-report")));
		
		// The union keeps this order: top banks, then the other banks, then the finance company,
		// the clearing house and the remaining institutions.
		unionDs = unionDs.union(financeDataSet)
				.union(clearingHouseSet)
				.union(otherFinorgDataSet);
		
		// profitrate is the amount-weighted rate. For example, 100 at 3 and 300 at 5 give rateamt
		// 1800 and amount 400, so the rate is 4.5. A zero or null amount yields 0.0 and avoids
		// dividing by zero. rateamt only serves this step and is removed afterwards.
		return unionDs
				.addFields(new String[] {"case when (amount=0 or amount is null) then 0.0 else rateamt/amount end","concat(customtype,'_',datetype)"},
						new String[] {PROFIT_RATE,CLICK})
				.removeFields(RATEAMT);
	}

	@Override
	protected Set<String> getAmountFields() {
		// Only amount and profit are reported to the base class as amount fields. profitrate is a
		// ratio and is not included.
		return Stream.of(AMOUNT,PROFIT).collect(Collectors.toSet());
	}
	
	@Override
	protected List<String> getLinkReport(){
		return Collections.singletonList("tda_investamtbankrpt");
	}
	
	@Override
	protected String getFormPrimaryKey(String reportId) {
		// The click column identifies a chart point for every report id, so the value passed on
		// linkage is a customtype_datetype key.
		return CLICK;
	}
	
	@Override
	public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
		super.fireLinkageInfo(ids, pageId, formId, appId);
		 
	    IFormView view = SessionManager.getCurrent().getView(pageId);
	    ReportShowParameter param = new ReportShowParameter();
		// Only the first id is forwarded, so ids must not be empty.
		param.getCustomParams().put(CLICK, ids.get(0));
	    param.setFormId(formId);
		fireLinkageShowForm(view, param);
	}
	/**
	 * Drops finorgtype and bankcate from the keys. Rows with the same bank name in one period
	 * merge, and rateamt is re-summed so the weighted rate stays correct.
	 */
	private DataSet groupBy(DataSet ds) {
		return ds
			.groupBy(new String[] {"customtype","datetype","bankname","date"})
			.sum(AMOUNT)
			.sum(PROFIT)
			.sum(RATEAMT)
			.finish();
	}
}
