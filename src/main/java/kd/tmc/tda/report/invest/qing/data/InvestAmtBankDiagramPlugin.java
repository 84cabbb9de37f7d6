/*
 * Formats the parent's bank comparison data for the chart: after the parent filters, profitrate
 * becomes percent text, and a chart click becomes the click key of the linked report.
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
 * @Description: 报表-图表
 */
public class InvestAmtBankDiagramPlugin extends InvestAmtBankQingAnlsPlugin{

	@Override
	public List<Object[]> getColumnItems(){
		List<Object[]> field = super.getColumnItems();
		// Index 3 is where the parent's list puts profitrate, so the parent's column order must
		// stay fixed for this call to replace the right column.
		field.set(3, new Object[] {"profitrate", ResManager.loadKDString("平均收益率","InvestBankAmtQingAnlsPlugin_5",
				"tmc-tda-report"), QingFieldType.String.toNumber(),false });
		return field;
	}
	@Override
	protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> filterParam) {
		DataSet dataSet = super.filterResultDataSet(ds, filterParam);
		// Runs after the parent has computed the weighted rate, so for example 4.567 is rounded
		// and suffixed to the text "4.57%".
		return dataSet.updateField("profitrate", "concat(round(profitrate, 2), '%')");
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
		// derived from the query date, the same customtype_datetype shape as the parent's click
		// column.
		int index = InvestReportDataHelper.getDateIndex(date, dateArray);
		report.getCustomParams().put("click", paramMap.get("customtype") + "_" + index);
	}

}
