/*
 * Builds mobile chart data comparing amounts guaranteed according to share ratio with amounts
 * beyond it, split by financing classification. The parent's rows are processed in two copies. One
 * copy is relabelled with an "all" classification and code, and both copies are merged and summed.
 * This gives the chart one total bucket alongside each original classification. getAmountFields
 * reports the two summed columns.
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
import kd.tmc.tda.report.gm.qing.data.GuaranteeExceedStockQingDataPlugin;

/**
 * @description 按股比合计超股比分析
 */
public class MobileGuaranteeExceedStockTotalDataPlugin extends GuaranteeExceedStockQingDataPlugin {
    private static final String[] selectFields =
            new String[] {"isfinance", "stockamount", "exceedstock", "isfinancecode"};

    @Override
    public List<Object[]> getColumnItems() {
        // The field keys and types listed here must agree with the columns that getDataSet leaves
        // after its select and grouping.
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[] {"stockamount",
                ResManager.loadKDString("按股比", "GuaranteeExceedStockQingDataPlugin_2", "tmc-tda-report"),
                QingFieldType.Number.toNumber(), false});
        field.add(new Object[] {"exceedstock",
                ResManager.loadKDString("超股比", "GuaranteeExceedStockQingDataPlugin_3", "tmc-tda-report"),
                QingFieldType.Number.toNumber(), false});
        field.add(new Object[] {"isfinance",
                ResManager.loadKDString("是否融资类", "GuaranteeExceedStockQingDataPlugin_4", "tmc-tda-report"),
                QingFieldType.String.toNumber(), false});

        field.add(new Object[] {"isfinancecode", ResManager
                .loadKDString("是否融资类编码", "GuaranteeContractGuaranteedPlugin_19", "tmc-tda-report"),
                QingFieldType.String.toNumber(), false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DataSet originDs = super.getDataSet(paramMap);
        // Because both filter expressions are true, both outputs hold every parent row. The first
        // copy becomes the combined bucket and the second keeps the real classification.
        DataSet[] dataSets = originDs.splitByFilter(new String[] {"true", "true"}, false);
        // 全部是否融资类
        DataSet allDs = dataSets[0];
        originDs = dataSets[1];

        String allStr = ResManager
                .loadKDString("全部", "FinanceDebtByYearQingAnlsPlugin_4", "tmc-tda-report");
        // 设置是否融资类的文本值
        allDs = allDs.updateFields(new String[] {"isfinance", "isfinancecode"},
                new String[] {"'" + allStr + "'", "'all'"});
        // Example: rows yes 80/20 and no 40/0 give groups yes 80/20, no 40/0 and all 120/20. The
        // select drops any other parent columns before grouping.
        allDs = allDs.union(originDs);
        return allDs.select(selectFields).groupBy(new String[] {"isfinancecode", "isfinance"})
                .sum("stockamount").sum("exceedstock").finish();
    }

    @Override
    protected Set<String> getAmountFields() {
        Set<String> fields = new HashSet<>(8);
        fields.add("stockamount");
        fields.add("exceedstock");
        return fields;
    }
}
