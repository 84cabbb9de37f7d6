/*
 * Reuses the org balance chart data, swapping the third column for amountrate, formatting it as a
 * rounded percentage string, and ordering the rows by amount descending.
 */
package kd.tmc.tda.report.invest.qing.data;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;

public class InvestOrgBalanceDiagramPlugin extends InvestOrgBalanceQingAnlsPlugin {

	@Override
	public List<Object[]> getColumnItems() {

		List<Object[]> field = super.getColumnItems();
		field.set(2, new Object[] { "amountrate",
				ResManager.loadKDString("预计收益率", "InvestOrgBalanceQingAnlsPlugin_2", "tmc-tda-report", new Object[0]),
				QingFieldType.String.toNumber(), false });
		return field;
	}

	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		DataSet dataSet = super.getDataSet(paramMap);
		// round to 2 places and append a percent sign, so 3.456 becomes "3.46%".
		dataSet = dataSet.updateField("amountrate", "concat(round(amountrate, 2), '%')");
		return dataSet.orderBy(new String[]{"amount desc"});
	}
}
