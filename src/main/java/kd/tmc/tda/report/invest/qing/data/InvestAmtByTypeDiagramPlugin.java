/*
 * Formats the parent's distribution by investment type for the chart: avgrate becomes percent text
 * and the rows are ordered by period. A chart click becomes the click key the linked report
 * expects.
 */
package kd.tmc.tda.report.invest.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IPageCache;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.helper.FinanceCostDateHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.invest.helper.InvestReportDataHelper;

/**
 * @Description: 投资金额分布-图表
 */
public class InvestAmtByTypeDiagramPlugin extends InvestAmtByTypeQingDataPlugin {

	@Override
	public List<Object[]> getColumnItems() {

		List<Object[]> fields = super.getColumnItems();
		// Index 3 is where the parent's list puts avgrate, so this replacement depends on the
		// parent keeping that column order.
		fields.set(3, new Object[] { "avgrate", ResManager.loadKDString("平均收益率", "InvestAmtSumQingDataPlugin_2",
				"tmc-tda-report"), QingFieldType.String.toNumber(), false });
		return fields;
	}

	@Override
	protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> filterParam) {
		DataSet dataSet = super.filterResultDataSet(ds, filterParam);
		// Formats the weighted rate the parent already computed, so for example 2.345 becomes the
		// text "2.35%".
		dataSet = dataSet.updateField("avgrate", "concat(round(avgrate, 2), '%')");
		// Ordering by datetype lists the periods in sequence along the chart axis.
		return dataSet.orderBy(new String[] { "datetype" });
	}

	/**
	 * 更新客户端跳转参数
	 * 
	 * @param report
	 * @param clickArgs
	 * @param pageCache
	 * @param paramMap
	 */
	@Override
	public void updateShowParam(ReportShowParameter report, JSONObject clickArgs, IPageCache pageCache,
			Map<String, Object> paramMap) {

		Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
		String[] dateArray = FinanceCostDateHelper.parseNewDateType(queryDate);

		String date = (String) paramMap.get("date");
		// The key is customtype, an underscore and the position of the chosen period among those
		// from the query date, the same customtype_datetype shape as the parent's click column.
		int index = InvestReportDataHelper.getDateIndex(date, dateArray);
		report.getCustomParams().put("click", paramMap.get("customtype") + "_" + index);
	}
}
