/*
 * Summarizes guaranteed amounts per organization short name for the mobile chart, with a combined
 * "all" financing class next to each real class. A total column is derived before the rows are
 * split. Because of that order, both the relabelled copy and the original copy carry the total,
 * and it is summed like the other two amounts. Grouping keeps the organization as a key, so each
 * organization gets one row per class plus one "all" row.
 */
package kd.tmc.tda.report.gm.mobile;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.tmc.tda.report.gm.qing.data.GuaranteeOrgQingDataPlugin;

/**
 * @description 对被担保单位的分析
 */
public class MobileGuaranteeOrgDiagramDataPlugin extends GuaranteeOrgQingDataPlugin {

    private static String ISFINANCE = "isfinance";

    @Override
    public List<Object[]> getColumnItems() {
        // The six keys, including the derived sumamount, must match the columns that getDataSet
        // returns after grouping.
        List<Object[]> columnItems = new LinkedList<>();
        columnItems.add(new Object[] {"simplename",
                ResManager.loadKDString("组织简称", "GuaranteeOrgQingDataPlugin_2", "tmc-tda-report"),
                QingFieldType.String.toNumber(), false});
        columnItems.add(new Object[] {ISFINANCE,
                ResManager.loadKDString("融资分类", "GuaranteeOrgQingDataPlugin_3", "tmc-tda-report"),
                QingFieldType.String.toNumber(), false});
        columnItems.add(new Object[] {"exceedstock",
                ResManager.loadKDString("超股比担保", "GuaranteeOrgQingDataPlugin_5", "tmc-tda-report"),
                QingFieldType.Number.toNumber(), false});
        columnItems.add(new Object[] {"stockamount",
                ResManager.loadKDString("按股比担保", "GuaranteeOrgQingDataPlugin_6", "tmc-tda-report"),
                QingFieldType.Number.toNumber(), false});
        columnItems.add(new Object[] {"sumamount",
                ResManager.loadKDString("担保总金额", "GuaranteeOrgEchartDataPlugin_1", "tmc-tda-report"),
                QingFieldType.Number.toNumber(), false});
        columnItems.add(new Object[] {"isfinancecode", ResManager
                .loadKDString("融资分类编码", "GuaranteeOrgQingDataPlugin_9", "tmc-tda-report"),
                QingFieldType.String.toNumber(), false});
        return columnItems;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DataSet originDs = super.getDataSet(paramMap);
        // The total is added before splitting so that both copies have it. Example: exceedstock 30
        // and stockamount 70 give sumamount 100.
        originDs = originDs.addField("exceedstock + stockamount", "sumamount");
        // Two true filters make two full copies of the rows. The first copy is relabelled "all"
        // and the second keeps its classification.
        DataSet[] dataSets = originDs.splitByFilter(new String[] {"true", "true"}, false);
        // 全部是否融资类
        DataSet allDs = dataSets[0];
        originDs = dataSets[1];

        String allStr = ResManager
                .loadKDString("全部", "FinanceDebtByYearQingAnlsPlugin_4", "tmc-tda-report");
        // 设置是否融资类的文本值
        allDs = allDs.updateFields(new String[] {ISFINANCE, "isfinancecode"},
                new String[] {"'" + allStr + "'", "'all'"});
        // union
        DataSet finalDs = allDs.union(originDs);
        // Example: organization A with a yes row of 100 and a no row of 40 yields A/yes 100, A/no
        // 40 and A/all 140.
        return finalDs.groupBy(new String[] {"simplename", ISFINANCE, "isfinancecode"})
                .sum("exceedstock").sum("stockamount").sum("sumamount").finish();

    }
}
