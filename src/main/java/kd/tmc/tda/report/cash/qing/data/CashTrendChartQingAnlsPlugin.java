/*
 * Produces monthly cash-trend data for a Qing chart. Fund trend rows for the selected
 * organisations and query date are filtered to non-offset rows and summed per bizdate into
 * available and restricted amounts. They are left-joined onto the period list from
 * DecisionAnlsHelper.getDateDateSet, so every period appears, and missing amounts are set to 0.
 * Rows are ordered by sortnum, and handleDataSet adds a reverseorder column that numbers them 0,
 * -1, -2 and so on. The linkage methods open tda_cashtrendchartrpt, keyed on showname, when the
 * chart is clicked.
 */
package kd.tmc.tda.report.cash.qing.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.helper.CashFundsTrendDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 资金趋势图
 */
public class CashTrendChartQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String REVERSE_ORDER = "reverseorder";
    private static final String TDA_CASHTRENDCHARTRPT = "tda_cashtrendchartrpt";

    public List<Object[]> getColumnItems() {
        final List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"realvalibalance", ResManager.loadKDString("可用资金", "CashTrendChartQingAnlsPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"realrestrictedamt", ResManager.loadKDString("受限资金", "CashTrendChartQingAnlsPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"bizdate", ResManager.loadKDString("业务日期", "CashTrendChartQingAnlsPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"showname", ResManager.loadKDString("业务月份", "CashTrendChartQingAnlsPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"qingsort", ResManager.loadKDString("排序列", "CashTrendChartQingAnlsPlugin_5", "tmc-tda-report", new Object[0]), QingFieldType.Int.toNumber(), false});
        field.add(new Object[]{REVERSE_ORDER, ResManager.loadKDString("逆序排列", "CashTrendChartQingAnlsPlugin_6", "tmc-tda-report", new Object[0]), QingFieldType.Int.toNumber(), false});

        return field;
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList(TDA_CASHTRENDCHARTRPT);
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        return "showname";
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);

        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        param.setFormId(TDA_CASHTRENDCHARTRPT);
        fireLinkageShowForm(view, param);
    }

    protected DataSet getDataSet(Map<String, Object> paramMap) {
        final List<Long> orgIds = getOrgIds(paramMap);
        final Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        DataSet fundDs = CashFundsTrendDataHelper.getFundDataSet(this.getClass().getName(), orgIds, queryDate, paramMap, true)
                .filter("isoffset = '0'");

        // This data set supplies showname, sortnum and the datestring key matched against bizdate;
        // as the left side of the join it decides which periods appear, so periods without fund
        // data are kept.
        DataSet dateDataSet = DecisionAnlsHelper.getDateDateSet(queryDate);
        fundDs = fundDs.select("bizdate,realvalibalance,realrestrictedamt")
                .groupBy(new String[]{"bizdate"}).sum("realvalibalance").sum("realrestrictedamt").finish();
        // Null amounts from unmatched periods become 0 through the case expressions, and ordering
        // by sortnum sets the sequence that handleDataSet numbers.
        DataSet result = dateDataSet.leftJoin(fundDs).on("datestring", "bizdate")
                .select(new String[]{"showname", "sortnum"}, new String[]{"bizdate", "realvalibalance", "realrestrictedamt"})
                .finish().select("showname,bizdate,sortnum,"
                        + "case when realvalibalance is null then 0 else realvalibalance end realvalibalance,"
                        + "case when realrestrictedamt is null then 0 else realrestrictedamt end realrestrictedamt")
                .orderBy(new String[]{"sortnum"});
        return handleDataSet(result);
    }

    private DataSet handleDataSet(DataSet ds) {
        // The column is added with a placeholder 0 so the row meta captured next already contains
        // reverseorder; the map below overwrites the value.
        ds = ds.addField("0", REVERSE_ORDER);

        RowMeta rowMetas = ds.getRowMeta();
        // A one-element array is used because the anonymous MapFunction can only capture
        // effectively final locals, yet the counter must change from row to row; it is created per
        // call, so each request starts again at 0.
        int[] i = {0};

        ds = ds.map(new MapFunction() {
            @Override
            public RowMeta getResultRowMeta() {
                // Output rows have the same columns as the input, so the captured meta is reused.
                return rowMetas;
            }

            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<>(64);
                // Copies every field by name in meta order and replaces only reverseorder. For
                // example, three rows visited in sortnum order get 0, -1 and -2, so an ascending
                // sort on reverseorder puts the highest-sortnum row first.
                for (String fieldName : rowMetas.getFieldNames()) {
                    if (REVERSE_ORDER.equals(fieldName)) {
                        // Post-decrement: the current row receives the counter's value and the
                        // next row gets one less.
                        rowInfo.add(i[0]--);
                    } else {
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }
        });
        return ds;
    }

    @Override
    protected Set<String> getAmountFields() {
        // Both balance columns are declared as amount fields to the base class.
        Set<String> fields = new HashSet<>(4);
        fields.add("realvalibalance");
        fields.add("realrestrictedamt");
        return fields;
    }
}
