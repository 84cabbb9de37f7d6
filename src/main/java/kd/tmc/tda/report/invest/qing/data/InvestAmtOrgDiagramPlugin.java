/*
 * Formats the parent's organization comparison for the chart: avgrate becomes percent text and the
 * rows are ordered by avgprinciple, largest first. A chart click becomes a
 * customtype-and-period-index key stored in the report's custom parameters.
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
 * @Description: 投资机构对比分析
 */
public class InvestAmtOrgDiagramPlugin extends InvestAmtOrgQingAnlsPlugin {

	@Override
	public List<Object[]> getColumnItems() {

		List<Object[]> fields = super.getColumnItems();
		// Replaces the fourth column entry from the parent with an avgrate text column, so the
		// parent must keep its column order.
		fields.set(3, new Object[] { "avgrate", ResManager.loadKDString("平均收益率", "InvestOrgAmoutRateQingAnlsPlugin_3",
				"tmc-tda-report"), QingFieldType.String.toNumber(),false });
		return fields;
	}
	/**
	 * 图表时对数据进行处理
	 */
	@Override
	protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> filterParam) {
		DataSet dataSet = super.filterResultDataSet(ds, filterParam);
		// Applied after the parent's filtering, so for example 5.678 becomes the text "5.68%".
		dataSet = dataSet.updateField("avgrate", "concat(round(avgrate, 2), '%')");
		// Sorting by avgprinciple descending puts the largest organizations first on the chart.
		return dataSet.orderBy(new String[] { "avgprinciple desc" });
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
		// The index is the position of the chosen period among the periods derived from the query
		// date. The resulting key has the form customtype_index, for example "x_2".
		int index = InvestReportDataHelper.getDateIndex(date, dateArray);
		report.getCustomParams().put("click", paramMap.get("customtype") + "_" + index);
	}

}
