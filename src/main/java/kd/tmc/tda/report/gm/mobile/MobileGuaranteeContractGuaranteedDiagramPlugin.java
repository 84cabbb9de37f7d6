/*
 * Produces mobile chart data that compares guarantee amounts inside and outside the group for each
 * financing classification. getDataSet takes the parent's rows and processes two copies of them.
 * One copy is relabelled as an "all" classification, then both copies are merged and summed per
 * classification. The chart therefore gets one bucket per original classification plus a combined
 * total. getColumnItems describes the four resulting columns, and getAmountFields names the two
 * summed ones.
 */
package kd.tmc.tda.report.gm.mobile;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.tmc.tda.report.gm.qing.data.GuaranteeContractGuaranteedPlugin;

/**
 * @description 对集团内外的担保金额分析
 */
public class MobileGuaranteeContractGuaranteedDiagramPlugin extends GuaranteeContractGuaranteedPlugin {
    private static final String[] selectFields =
            new String[] {"isfinance", "inneramount", "noinneramount", "isfinancecode"};

    @Override
    public List<Object[]> getColumnItems() {
        // Each entry holds a field key, a localized caption, a Qing field type code and a false
        // flag. The keys must match the columns in the DataSet that getDataSet returns.
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[] {"inneramount", ResManager
                .loadKDString("对集团内", "MobileGuaranteeContractGuaranteedDiagramPlugin_1", "tmc-tda-report"),
                QingFieldType.Number.toNumber(), false});
        field.add(new Object[] {"noinneramount", ResManager
                .loadKDString("对集团外", "MobileGuaranteeContractGuaranteedDiagramPlugin_2", "tmc-tda-report"),
                QingFieldType.Number.toNumber(), false});

        field.add(new Object[] {"isfinance",
                ResManager.loadKDString("是否融资类", "GuaranteeContractGuaranteedPlugin_4", "tmc-tda-report"),
                QingFieldType.String.toNumber(), false});
        field.add(new Object[] {"isfinancecode", ResManager
                .loadKDString("是否融资类编码", "GuaranteeContractGuaranteedPlugin_19", "tmc-tda-report"),
                QingFieldType.String.toNumber(), false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DataSet originDs = super.getDataSet(paramMap);
        // Both filters are the constant expression true, so each output receives every row. The
        // first copy becomes the combined bucket and the second keeps its original classification.
        DataSet[] dataSets = originDs.splitByFilter(new String[] {"true", "true"}, false);
        // 全部是否融资类
        DataSet allDs = dataSets[0];
        originDs = dataSets[1];

        String allStr = ResManager
                .loadKDString("全部", "FinanceDebtByYearQingAnlsPlugin_4", "tmc-tda-report");
        // 设置是否融资类的文本值
        allDs = allDs.updateFields(new String[] {"isfinance", "isfinancecode"},
                new String[] {"'" + allStr + "'", "'all'"});
        // Example: rows (yes, 100, 20) and (no, 50, 10) end up as groups yes 100/20, no 50/10 and
        // all 150/30. The select keeps only the grouped and summed columns.
        allDs = allDs.union(originDs);
        return allDs.select(selectFields).groupBy(new String[] {"isfinancecode", "isfinance"})
                .sum("inneramount").sum("noinneramount").finish();
    }

    @Override
    protected Set<String> getAmountFields() {
        Set<String> fields = new HashSet<>(8);
        fields.add("inneramount");
        fields.add("noinneramount");
        return fields;
    }
}
