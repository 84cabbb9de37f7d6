/*
 * Produces the residual-term chart data by merging the parent's per-type rows into one duty amount
 * per term bucket, filtering to non-mortgage contracts when ensuretype is selected.
 */
package kd.tmc.tda.report.gm.qing.data;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.tmc.tda.common.helper.TdaCommonHelper;

/**
 * @description 剩余期限担保金额分析
 */
public class GuaranteeByResidualTermDiagramDataPlugin extends GuaranteeByResidualTermQingDataPlugin {

    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> columnItems = super.getColumnItems();
        // Removes the parent's fourth column, because the result below no longer carries the type
        // after regrouping.
        columnItems.remove(3);
        return columnItems;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DataSet originDs = super.getDataSet(paramMap);
        String ensureType = TdaCommonHelper.getSelectValue(getPageCache(), paramMap, "ensuretype");
        // Only when the selection equals "ensuretype" are mortgage and pledge rows removed. Any
        // other selection keeps both types.
        if ("ensuretype".equals(ensureType)) {
            originDs = originDs.filter("ismortgagetype = 'ensuretype'");
        }
        return originDs.groupBy(new String[] {"term", "termsort"}).sum("dutyamount").finish();
    }
}
