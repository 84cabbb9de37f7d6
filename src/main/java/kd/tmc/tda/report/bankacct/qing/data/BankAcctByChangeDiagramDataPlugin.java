/*
 * Extends the change analysis for chart display. It keeps the parent's rows, adds a readable date
 * range name and a sort value to each row, and maps a chart click back to the date range passed to
 * the linked report.
 */
package kd.tmc.tda.report.bankacct.qing.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IPageCache;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.enums.BankAcctDateRangeEnum;

/**
 * <h3> BankAcctByChangeDiagramDataPlugin</h3>
 * <p>银行账户变动分析图表</p>
 */
public class BankAcctByChangeDiagramDataPlugin extends BankAcctByChangeDataPlugin{


    @Override
    public List<Object[]> getColumnItems() {
        //字段编码/字段名显示/字段类型/隐藏字段
        List<Object[]> fields = super.getColumnItems(); // 所有展示字段
        fields.add(new Object[]{"dateRangeName", ResManager.loadKDString("日期范围名称", "BankAcctByChangeDiagramDataPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        // Both added columns are appended after the parent's columns, matching the two fields
        // getDataSet adds.
        fields.add(new Object[]{"dateRangeSort", ResManager.loadKDString("日期范围排序", "BankAcctByChangeDiagramDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.Int.toNumber(), false});
        return fields;
    }


    /**
     * <h3> 构建动态数据集</h3>
     *
     * @param paramMap 参数集合
     * @return {@link DataSet }
     */
    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        //父类数据集
        DataSet result = super.getDataSet(paramMap);

        // One case template serves both added fields. A dateRange matching none of the first three
        // range values falls to the else branch and gets the CURRENT_YEAR name and ordinal.
        // Example: a row whose dateRange equals THREE_MONTH's value gets THREE_MONTH's name, and
        // its ordinal as the sort value.
        String dateRangeFormatStr = "case when dateRange='" + BankAcctDateRangeEnum.CURRENT_MONTH.getValue()
                + "' then '%1$s' when dateRange='" + BankAcctDateRangeEnum.THREE_MONTH.getValue()
                + "' then '%2$s' when dateRange='" + BankAcctDateRangeEnum.SIX_MONTH.getValue()
                + "' then '%3$s' else '%4$s' end";
        //日期范围名称
        String dateRangeNameExpr=String.format(dateRangeFormatStr,
                BankAcctDateRangeEnum.CURRENT_MONTH.getName(),BankAcctDateRangeEnum.THREE_MONTH.getName(),
                BankAcctDateRangeEnum.SIX_MONTH.getName(),BankAcctDateRangeEnum.CURRENT_YEAR.getName());
        //日期范围排序
        String dateRangeSortExpr=String.format(dateRangeFormatStr,
                BankAcctDateRangeEnum.CURRENT_MONTH.ordinal(),BankAcctDateRangeEnum.THREE_MONTH.ordinal(),
                BankAcctDateRangeEnum.SIX_MONTH.ordinal(),BankAcctDateRangeEnum.CURRENT_YEAR.ordinal());
        // Both expressions are evaluated on the parent's final rows, so filler rows from
        // addAbsentRow also get a name and a sort value.
        result = result.addFields(new String[]{dateRangeNameExpr,dateRangeSortExpr},new String[]{"dateRangeName","dateRangeSort"});

        return result;
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        // Uses the clicked dateRangeName key when getSelectKey finds one. Otherwise the range is
        // read from the third element of the click's data array, and nothing is set when that
        // array is absent.
        String selectKey = super.getSelectKey(clickArgs, "dateRangeName", null);
        if(selectKey == null){
            JSONArray jsonArray = clickArgs.getJSONArray("data");
            if(jsonArray != null){
                String date = jsonArray.getString(2);
                param.getCustomParams().put("dateRange", date);
            }
        }else{
            param.getCustomParams().put("dateRange", selectKey);
        }
    }
}
