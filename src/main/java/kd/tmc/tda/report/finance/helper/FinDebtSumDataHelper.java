/*
 * Interest-bearing debt per org for the debt summary lists: the debt from outside and inside the group, the
 * equity instruments and the total debt of each org with the orgs under it.
 */
package kd.tmc.tda.report.finance.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class FinDebtSumDataHelper {

    private static final List<String> SUM_FIELDS = Arrays.asList("outgroupsubtotal", "ingroupsubtotal", "totalequity", "totaldebt");

    /**
     * One row per org of the org view (mixorgname, rowid, pid) with the sums over the org and the orgs under it,
     * from finance rows of FinanceDataHelper: outgroupsubtotal and ingroupsubtotal the debt from outside and
     * inside the group, totalequity the equity instruments, totaldebt all debt but equity. Row offsets count
     * in every row; a column offset in the row of the nearest org that holds both the debtor and the creditor
     * under it (or is one of them), so that it cancels there and in every row above.
     */
    public static DataSet getFinanceQueryDataset(DataSet allDs, Map<String, Object> paramMap) {
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        DataSet rowDs = allDs.copy().select("org, isequity, isoutgroup, repayamount + rowoffset amount");
        DataSet colDs = bookOnCommonOrg(allDs.filter("coloffset != 0")
                .select("org, creditor, isequity, isoutgroup, coloffset amount"), (DynamicObject) paramMap.get("orgview"));
        DataSet sumDs = rowDs.union(colDs).groupBy(new String[]{"org"})
                .sum("case when isequity = false and isoutgroup = true then amount else 0 end", SUM_FIELDS.get(0))
                .sum("case when isequity = false and isoutgroup = false then amount else 0 end", SUM_FIELDS.get(1))
                .sum("case when isequity = true then amount else 0 end", SUM_FIELDS.get(2))
                .sum("case when isequity = false then amount else 0 end", SUM_FIELDS.get(3)).finish();
        List<String> fields = new ArrayList<>(Arrays.asList("mixorgname", "rowid", "pid"));
        fields.addAll(SUM_FIELDS);
        DataSet ds = TmcOrgDataHelper.getOrgDateSet(orgViewId).leftJoin(sumDs).on("rowid", "org")
                .select(fields.toArray(new String[0])).finish();
        return DecisionAnlsHelper.getSumDataSetByLevel(ds, SUM_FIELDS, "mixorgname,pid");
    }

    /** The column offsets (org, isequity, isoutgroup, amount), org set to the debtor's and creditor's nearest common org. */
    private static DataSet bookOnCommonOrg(DataSet colDs, DynamicObject orgView) {
        DataSetBuilder builder = Algo.create("FinDebtSumDataHelper.bookOnCommonOrg").createDataSetBuilder(colDs.getRowMeta());
        Map<Long, List<Long>> subOrgs = new HashMap<>();
        for (Row row : colDs) {
            Long creditor = row.getLong("creditor");
            List<Long> superiors = TmcOrgDataHelper.getAllSuperiorOrgs(orgView.getString("number"), row.getLong("org"));
            int i = superiors.size() - 1;
            while (!subOrgs.computeIfAbsent(superiors.get(i), id -> TmcOrgDataHelper.getAllSubordinateOrgsForCache(
                    orgView.getLong("id"), Collections.singletonList(id), true)).contains(creditor)) {
                i--;
            }
            builder.append(new Object[]{superiors.get(i), creditor, row.get("isequity"), row.get("isoutgroup"), row.get("amount")});
        }
        return builder.build().select("org, isequity, isoutgroup, amount");
    }

    /** Keeps the rows of the selected org and of the orgs directly under it, the selected org first. */
    public static DataSet filterResultDataSet(DataSet ds, Map<String, Object> paramMap) {
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        orgIds.addAll(TmcOrgDataHelper.getSecondOrgIdsForCache(orgViewId, orgId, true));
        return ds.filter("rowid in orgids", Collections.singletonMap("orgids", orgIds));
    }
}
