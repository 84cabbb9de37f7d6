/*
 * Reshapes the organisation guarantee dataset from GuaranteeOrgQingDataPlugin for a diagram. Rows
 * are optionally limited to ensure-type guarantees, a total of the exceed and within-ratio amounts
 * is added, and each organisation gets an extra all row beside its per-financing-class rows.
 * updateShowParam turns the clicked financing class and the ensure-type selection into
 * isfinance,ismortgagetype pairs, which tda_exceedstocksumrpt receives as exceedstocktype.
 */
package kd.tmc.tda.report.gm.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IPageCache;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.helper.TdaCommonHelper;

public class GuaranteeOrgDiagramDataPlugin extends GuaranteeOrgQingDataPlugin {

    private static String ISFINANCE = "isfinance";

    /**
     * The keys must match the columns left by getDataSet's final groupBy; isfinancecode holds the
     * raw class code, or all for the total row.
     */
    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> columnItems = new LinkedList<>();
        columnItems.add(new Object[] { "simplename", ResManager.loadKDString("组织简称", "GuaranteeOrgQingDataPlugin_2", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false });
        columnItems.add(
                new Object[] { ISFINANCE, ResManager.loadKDString("融资分类", "GuaranteeOrgQingDataPlugin_3", "tmc-tda-report", new Object[0]),
                        QingFieldType.String.toNumber(), false });
        columnItems.add(
                new Object[] { "exceedstock", ResManager.loadKDString("超股比担保", "GuaranteeOrgQingDataPlugin_5", "tmc-tda-report", new Object[0]),
                        QingFieldType.Number.toNumber(), false });
        columnItems.add(
                new Object[] { "stockamount", ResManager.loadKDString("按股比担保", "GuaranteeOrgQingDataPlugin_6", "tmc-tda-report", new Object[0]),
                        QingFieldType.Number.toNumber(), false });
        columnItems.add(
                new Object[] { "sumamount", ResManager.loadKDString("担保总金额", "GuaranteeOrgEchartDataPlugin_1", "tmc-tda-report", new Object[0]),
                        QingFieldType.Number.toNumber(), false });
        columnItems.add(new Object[] { "isfinancecode",
                ResManager.loadKDString("融资分类编码", "GuaranteeOrgQingDataPlugin_9", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(),
                false });
        return columnItems;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DataSet originDs = super.getDataSet(paramMap);
        // When ensuretype is selected, mortgage and pledge rows are dropped; any other selection
        // keeps every row.
        String ensureType = TdaCommonHelper.getSelectValue(getPageCache(), paramMap, "ensuretype");
        if ("ensuretype".equals(ensureType)) {
            originDs = originDs.filter("ismortgagetype = 'ensuretype'");
        }
        // 超股比+按股比
        originDs = originDs.addField("exceedstock + stockamount", "sumamount");
        // Both filters are the constant true, so each of the two resulting datasets holds every
        // row. The first becomes the total copy and the second keeps the original classes.
        DataSet[] dataSets = originDs.splitByFilter(new String[] { "true", "true" }, false);
        DataSet allDs = dataSets[0];
        originDs = dataSets[1];

        // 分类为 "全部" 的求和数据集
        String allStr = ResManager.loadKDString("全部", "FinanceDebtByYearQingAnlsPlugin_4", "tmc-tda-report", new Object[0]);
        // Relabelling the copy to a single class lets the groupBy below add all classes together.
        // For example, an organisation with finance 100 and nofinance 50 yields rows of 100 and 50
        // plus an all row of 150.
        allDs = allDs.updateFields(new String[] { ISFINANCE, "isfinancecode" }, new String[] { "'" + allStr + "'", "'all'" });

        DataSet finalDs = allDs.union(originDs);
        // Rows of one organisation with the same class and code merge into one here, whatever
        // their other columns, and only the three amount columns are summed.
        return finalDs.groupBy(new String[] { "simplename", ISFINANCE, "isfinancecode" }).sum("exceedstock").sum("stockamount").sum("sumamount")
                .finish();
    }

    /**
     * Each branch adds the pairs for one combination of ensure type and clicked class. A value of
     * all widens that dimension to both of its values, so all with all gives four pairs, while
     * ensuretype with finance gives only finance,ensuretype.
     */
    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        param.setCaption(ResManager.loadKDString("担保责任单位分布表", "GuaranteeOrgQingDataPlugin_7", "tmc-tda-report", new Object[0]));
        //融资分类
        String selectKey = super.getSelectKey(clickArgs, ISFINANCE, "all");
        //是否含抵质押
        String ensureType = TdaCommonHelper.getSelectValue(getPageCache(), paramMap, "ensuretype");
        // selectKey is read from the clicked isfinance value with all passed as the fallback. A
        // combination that no branch matches leaves the list empty.
        List<String> linkParams = new ArrayList<>();
        if ("all".equals(ensureType) && "all".equals(selectKey)) {
            linkParams.add("finance,ensuretype");
            linkParams.add("nofinance,ensuretype");
            linkParams.add("finance,mortgagetype");
            linkParams.add("nofinance,mortgagetype");
        }
        if ("ensuretype".equals(ensureType) && "all".equals(selectKey)) {
            linkParams.add("finance,ensuretype");
            linkParams.add("nofinance,ensuretype");
        }
        if ("all".equals(ensureType) && "finance".equals(selectKey)) {
            linkParams.add("finance,ensuretype");
            linkParams.add("finance,mortgagetype");
        }
        if ("ensuretype".equals(ensureType) && "finance".equals(selectKey)) {
            linkParams.add("finance,ensuretype");
        }
        if ("all".equals(ensureType) && "nofinance".equals(selectKey)) {
            linkParams.add("nofinance,ensuretype");
            linkParams.add("nofinance,mortgagetype");
        }
        if ("ensuretype".equals(ensureType) && "nofinance".equals(selectKey)) {
            linkParams.add("nofinance,ensuretype");
        }
        param.setCustomParam("exceedstocktype", linkParams);
        param.setFormId("tda_exceedstocksumrpt");
    }
}
