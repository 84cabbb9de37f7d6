/*
 * Turns the parent plugin's large-amount flow detail data into display-ready rows for a chart. It
 * adds an amount1 column holding whichever side of the transaction carries the amount. It then
 * rebuilds the dataset with amount1 and bizdate retyped as strings, filled with a two-decimal
 * grouped number and a yyyy-MM-dd date. The column list declares the fields shown in the detail,
 * including amount1.
 */
package kd.tmc.tda.report.settle.qing.data.echart;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.StringType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.report.settle.qing.data.BigAmountFlowDetailPlugin;

/**
 * @description 结算业务总览详情
 */
public class BigAmountFlowDetailDiagramPlugin extends BigAmountFlowDetailPlugin {
    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{"secondorg", ResManager.loadKDString("二级单位", "BigAmountFlowDetailPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"orgname", ResManager.loadKDString("所属企业", "BigAmountFlowDetailPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"bizdate", ResManager.loadKDString("交易日期", "BigAmountFlowDetailPlugin_7", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"amount1", ResManager.loadKDString("交易金额", "BigAmountFlowDetailPlugin_5", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"reportamount", ResManager.loadKDString("折报告币", "BigAmountFlowDetailPlugin_6", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"usage", ResManager.loadKDString("交易用途", "BigAmountFlowDetailPlugin_8", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"oppname", ResManager.loadKDString("交易对手", "BigAmountFlowDetailPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"region", ResManager.loadKDString("区域", "BigAmountFlowDetailPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"currencyname", ResManager.loadKDString("币种", "BigAmountFlowDetailPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"dateRange", ResManager.loadKDString("日期范围", "BigAmountFlowDetailPlugin_9", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"direction", ResManager.loadKDString("流向", "BigAmountFlowDetailPlugin_10", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        return fields;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DataSet dataSet = super.getDataSet(paramMap);
        // The debit amount is used when positive, otherwise the credit amount. For example, debit
        // 300 gives 300, and debit 0 with credit 500 gives 500.
        dataSet = dataSet.addField("case when debitamount>0 then debitamount else creditamount end", "amount1");
        // amount1 and bizdate are retyped to string in this metadata, so the builder can hold the
        // formatted text produced in the loop below.
        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        for (Field field : fields) {
            String fieldName = field.getName();
            if ("amount1".equals(fieldName) || "bizdate".equals(fieldName)) {
                field.setDataType(new StringType());
            }
        }
        // The builder uses the modified metadata. Each source row is copied in the order of
        // fields, so every array position lines up with its column.
        DataSetBuilder builder = Algo.create("BigAmountFlowDetailEchartPlugin").createDataSetBuilder(rowMeta);
        for (Row row : dataSet) {
            List<Object> appendRow = new ArrayList<>(fields.length);
            for (Field field : fields) {
                String fieldName = field.getName();
                if ("amount1".equals(fieldName)) {
                    // 交易金额
                    BigDecimal amount = row.getBigDecimal(fieldName);
                    // This uses the default locale's number format with exactly two fraction
                    // digits. For example, 1234.5 rounds HALF_UP to 1234.50 and prints as
                    // "1,234.50" in a locale that groups with commas.
                    NumberFormat formatter = NumberFormat.getNumberInstance();
                    formatter.setMinimumFractionDigits(2);
                    formatter.setMaximumFractionDigits(2);
                    appendRow.add(formatter.format(amount.setScale(2, RoundingMode.HALF_UP)));
                } else if ("bizdate".equals(fieldName)) {
                    appendRow.add(DateUtils.formatString(row.getDate(fieldName), "yyyy-MM-dd"));
                } else {
                    // All other fields pass through unchanged.
                    appendRow.add(row.get(fieldName));
                }
            }
            builder.append(appendRow.toArray());
        }
        // The rebuilt dataset replaces the parent's result entirely, since the loop above has
        // already iterated dataSet.
        return builder.build();
    }

    @Override
    protected boolean refreshFromHome() {
        // This returns true unconditionally. The effect depends on how the parent class uses this
        // hook.
        return true;
    }
}
