/*
 * Helpers of the big-amount flow detail reports.
 */
package kd.tmc.tda.report.settle.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMetaFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BigAmountFlowDetailHelper {

    /**
     * Adds secondorg to the rows: the name of the org directly under the current org in the org view on
     * the way to the row's org (orgid), the current org's own name for its own rows, and null for an org
     * outside the current org.
     */
    public static DataSet getSecondOrgDs(Long orgViewId, Long currentOrgId, DataSet ds) {
        DataSet tree = QueryServiceHelper.queryDataSet("BigAmountFlowDetailHelper.tree", "bos_org_structure",
                "org, parent, org.name orgname", new QFilter("view", "=", orgViewId).toArray(), null);
        Map<Long, Long> parents = new HashMap<>();
        Map<Long, String> names = new HashMap<>();
        for (Row row : tree) {
            parents.put(row.getLong("org"), row.getLong("parent"));
            names.put(row.getLong("org"), row.getString("orgname"));
        }
        DataSetBuilder builder = Algo.create("BigAmountFlowDetailHelper.secondorg").createDataSetBuilder(
                RowMetaFactory.createRowMeta(new String[] {"secondorgid", "secondorg"},
                        new DataType[] {DataType.LongType, DataType.StringType}));
        for (Long org : parents.keySet()) {
            Long second = org;
            while (second != null && !second.equals(currentOrgId) && !currentOrgId.equals(parents.get(second))) {
                second = parents.get(second);
            }
            if (second != null) {
                builder.append(new Object[] {org, names.get(second)});
            }
        }
        return ds.leftJoin(builder.build()).on("orgid", "secondorgid")
                .select(ds.getRowMeta().getFieldNames(), new String[] {"secondorg"}).finish();
    }
}
