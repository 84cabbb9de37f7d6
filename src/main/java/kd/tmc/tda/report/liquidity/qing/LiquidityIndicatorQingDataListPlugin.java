/*
 * Builds the list data source for liquidity indicators as a series over accounting periods.
 * getDataSet replaces the querydate parameter with the real query date and loads period rows
 * through LiquidityIndicatorHelper. It then appends two constant warning-line columns, so charts
 * can draw the asset-liability and interest-bearing debt ratios against fixed thresholds. Rows are
 * keyed by the date column, and linking opens the tda_liquidity_indcha report.
 */
package kd.tmc.tda.report.liquidity.qing;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.helper.LiquidityDataCheckHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.liquidity.helper.LiquidityIndicatorHelper;

/**
 * <p>
 * 流动性指标分析 - 数据源（清单）插件对象
 * </p>
 *
 */
public class LiquidityIndicatorQingDataListPlugin  extends AbstractDecisionAnlsQingDataPlugin {

	@Override
	public List<Object[]> getColumnItems() {
		// Each entry is the field key, the localized label, the Qing field type number and a false
		// flag. The last two columns exist only because getDataSet adds them.
		List<Object[]> field = new LinkedList<Object[]>();
		field.add(new Object[] { "date", ResManager.loadKDString("会计期间", "LiquidityIndicatorQingDataListPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), Boolean.FALSE });
		field.add(new Object[] { "assetsdebtrate", ResManager.loadKDString("资产负债率", "LiquidityIndicatorQingDataListPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), Boolean.FALSE });
		field.add(new Object[] { "intdebtrate", ResManager.loadKDString("有息负债率", "LiquidityIndicatorQingDataListPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), Boolean.FALSE });
		field.add(new Object[] { "quickratio", ResManager.loadKDString("速动比例", "LiquidityIndicatorQingDataListPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), Boolean.FALSE });
		field.add(new Object[] { "flowratio", ResManager.loadKDString("流动比例", "LiquidityIndicatorQingDataListPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), Boolean.FALSE });
		field.add(new Object[] { "intcoverratio", ResManager.loadKDString("利息保障倍数", "LiquidityIndicatorQingDataListPlugin_5", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), Boolean.FALSE });
		field.add(new Object[] { "duethreemonthamt", ResManager.loadKDString("3个月内到期有息债务", "LiquidityIndicatorQingDataListPlugin_6", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), Boolean.FALSE });
		field.add(new Object[] { "fundduethreemthratio", ResManager.loadKDString("货币资金对3个月内到期债务覆盖倍数", "LiquidityIndicatorQingDataListPlugin_7", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), Boolean.FALSE });
		field.add(new Object[] { "duethreemonthratio", ResManager.loadKDString("3个月内到期债务占比", "LiquidityIndicatorQingDataListPlugin_8", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), Boolean.FALSE });
		field.add(new Object[] { "assetsdebtrateline", ResManager.loadKDString("资产负债率警戒线", "LiquidityIndicatorQingDataListPlugin_9", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), Boolean.FALSE });
		field.add(new Object[] { "intdebtrateline", ResManager.loadKDString("有息负债率警戒线", "LiquidityIndicatorQingDataListPlugin_10", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), Boolean.FALSE });


		return field;
	}

	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		//计算实际查询日期
		Date realQueryDate = LiquidityDataCheckHelper.getRealQueryDate(paramMap);
		// The helper is called after the corrected date is stored, so it queries the real date
		// rather than the requested one.
		paramMap.put("querydate", realQueryDate);
		DataSet ds = LiquidityIndicatorHelper.getLiquidityBillDataSet(paramMap);
		// The expressions 60 and 40 are constants, so every period row carries the same threshold
		// values in assetsdebtrateline and intdebtrateline.
		return ds.addFields(new String[]{"60", "40"},new String[] { "assetsdebtrateline", "intdebtrateline" });
	}

	@Override
	protected String getFormPrimaryKey(String reportId) {
		// The period column identifies a row when linking.
		return "date";
	}

	@Override
	protected List<String> getLinkReport() {
		return Collections.singletonList("tda_liquidity_indcha");
	}

	@Override
	protected Set<String> getAmountFields() {
		// Only the three-month debt amount is an amount field; the ratios and warning lines are
		// not.
		Set<String> fields = new HashSet<>();
		fields.add("duethreemonthamt");
		return fields;
	}

	@Override
	public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
		// The clicked ids are ignored; the period chart report opens from the current page view
		// with a new show parameter.
		IFormView view = SessionManager.getCurrent().getView(pageId);
		ReportShowParameter parameter = new ReportShowParameter();
		parameter.setFormId("tda_liquidity_indcha");
		fireLinkageShowForm(view, parameter);
	}
}
