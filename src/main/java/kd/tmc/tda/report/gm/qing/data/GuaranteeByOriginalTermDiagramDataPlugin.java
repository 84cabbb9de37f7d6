/*
 * Produces the original-term chart data by collapsing the parent's mortgage-type split into one
 * duty amount per term bucket, keeping only non-mortgage contracts when ensuretype is selected.
 */
package kd.tmc.tda.report.gm.qing.data;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.tmc.tda.common.helper.TdaCommonHelper;

/**
 * @description 原始期限担保金额 echarts
 */
public class GuaranteeByOriginalTermDiagramDataPlugin extends GuaranteeByOriginalTermQingDataPlugin {

    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> columnItems = super.getColumnItems();
        // Drops the fourth column of the parent's list, so this depends on the parent's column
        // order.
        columnItems.remove(3);
        return columnItems;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DataSet originDs = super.getDataSet(paramMap);
        String ensureType = TdaCommonHelper.getSelectValue(getPageCache(), paramMap, "ensuretype");
        if ("ensuretype".equals(ensureType)) {
            originDs = originDs.filter("ismortgagetype = 'ensuretype'");
        }
        // Regrouping by term sums the two type rows. Example: 60 mortgagetype and 40 ensuretype
        // give 100 for that bucket.
        return originDs.groupBy(new String[] {"term", "termsort"}).sum("dutyamount").finish();
    }
}
