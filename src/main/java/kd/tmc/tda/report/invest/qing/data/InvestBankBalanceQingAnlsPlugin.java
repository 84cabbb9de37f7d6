/*
 * Builds chart data showing the investment balance per financial institution. Rows from
 * InvestDataHelper are split by finorgtype. The bank rows are cut to the leading banks, and the
 * remaining banks are folded into one "other banks" row. Finance companies, clearing houses and
 * every other institution type each collapse into a single labelled row. All the pieces are
 * unioned into bankname/amount rows, and clicking the chart opens tda_investbankbalancerpt.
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
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.tda.common.helper.InvestDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

import org.apache.commons.lang3.tuple.Pair;

public class InvestBankBalanceQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {
	private static final String BANKNAME = "bankname";
	private static final String AMOUNT = "amount";
	/**
	 * Count of individual banks shown before the rest are merged into one row.
	 */
	private static final int TOP = 10;
	@Override
	public List<Object[]> getColumnItems() {
		List<Object[]> field = new LinkedList<>();
		field.add(new Object[] { BANKNAME,
				ResManager.loadKDString("机构名称", "InvestBankAmountQingAnlsPlugin_2", "tmc-tda-report", new Object[0]),
				QingFieldType.String.toNumber(), false });
		field.add(new Object[] { AMOUNT,
				ResManager.loadKDString("金额", "InvestBankAmountQingAnlsPlugin_3", "tmc-tda-report", new Object[0]),
				QingFieldType.Number.toNumber(), false });
		field.add(new Object[] { "qingsort",
				ResManager.loadKDString("排序", "InvestBankAmountQingAnlsPlugin_4", "tmc-tda-report", new Object[0]),
				QingFieldType.Number.toNumber(), false });

		return field;
	}

	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		List<Long> orgIds = getOrgIds(paramMap);
		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
		long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
		Long baseCurrency = (Long) paramMap.get("basecurrency");
		String className = this.getClass().getName();
		DataSet ds = InvestDataHelper.getInvestBalanceDataSet(className, orgIds, queryDate, baseCurrency, orgViewId);

		// The bank category name and id take the place of the raw institution so that branches of
		// one bank group together.
		String selectStr = "finorgtype,bankcatename bankname,bankcateid bankcate,amount";
		ds =  ds.select(selectStr);
		// Three filters with the remainder flag produce four sets: finorgtype '0', '3' and '1' in
		// that order, with every other value at index 3.
		DataSet[] splitDataSets = ds.splitByFilter(new String[] { "finorgtype = '0'",
				"finorgtype = '3'" , "finorgtype = '1'"}, true);
		// region 1、银行类机构：排序、取前十，其他机构归类
		DataSet bankDataSet = splitDataSets[0];
		// The left side holds the leading banks by amount, limited by TOP; the right side holds
		// the remainder and may be null, which the branch below handles.
		Pair<DataSet, DataSet>  splitDomesticDataSet = DecisionAnlsHelper.splitTopBank(bankDataSet, AMOUNT, TOP);
		
		// Summing by bankname merges rows that share a category name, and the result is listed
		// largest first.
		DataSet topDomesticBankAcctSet = splitDomesticDataSet.getLeft()
				.groupBy(new String[] { BANKNAME }).sum(AMOUNT).finish()
				.orderBy(new String[] { "amount desc" });
		DataSet domesticUnionSet;
		if(null != splitDomesticDataSet.getRight()) {
			// The localized label already contains its single quotes because updateField takes an
			// expression, so it becomes a string literal that gives all remaining banks one group.
			DataSet otherDomesticBankAcctSet = splitDomesticDataSet.getRight()
					.updateField(BANKNAME, ResManager.loadKDString("'其他银行'", "InvestBankAmountQingAnlsPlugin_0", "tmc-tda-report", new Object[0]))
					.groupBy(new String[] { BANKNAME }).sum(AMOUNT).finish();
			domesticUnionSet = topDomesticBankAcctSet.union(otherDomesticBankAcctSet);
		}else {
			domesticUnionSet = topDomesticBankAcctSet;
		}
		// The enum name is wrapped in quotes to make it a literal expression, so every finorgtype
		// '3' row falls into one finance-company group.
		DataSet financeDataSet = splitDataSets[1].updateField(BANKNAME, "'" + FinOrgTypeEnum.FINCOMP.getName() + "'").groupBy(new String[] { BANKNAME }).sum(AMOUNT).finish();
		
		DataSet clearingHouseSet = splitDataSets[2].updateField(BANKNAME, "'" + FinOrgTypeEnum.CLEARINGHOUSE.getName() + "'")
				.groupBy(new String[] { BANKNAME }).sum(AMOUNT).finish();
		// Institution types outside '0', '3' and '1' are merged under one "other financial
		// institutions" label.
		DataSet otherFinorgDataSet = splitDataSets[3].updateField(BANKNAME, ResManager.loadKDString("'其他金融机构'", "InvestBankAmountQingAnlsPlugin_1", "tmc-tda-report", new Object[0]))
				.groupBy(new String[] { BANKNAME }).sum(AMOUNT).finish();
		  
		 // The union is passed the three single-row sets as an array after the bank rows.
		 return domesticUnionSet.union(new DataSet[]{financeDataSet, clearingHouseSet, otherFinorgDataSet});
	}


	@Override
	protected Set<String> getAmountFields() {
		return Collections.singleton(AMOUNT);
	}

	@Override
	protected List<String> getLinkReport() {
		return Collections.singletonList("tda_investbankbalancerpt");
	}

	@Override
	protected String getFormPrimaryKey(String reportId) {
		// bankname is the linkage key for every report id.
		return BANKNAME;
	}
	
	@Override
	public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
	    super.fireLinkageInfo(ids, pageId, formId, appId);
	    IFormView view = SessionManager.getCurrent().getView(pageId);
	    ReportShowParameter param = new ReportShowParameter();
	    param.setFormId("tda_investbankbalancerpt");
	    this.fireLinkageShowForm(view, param);
	}

}
