/*
 * Consolidation offsets of financing inside the queried scope (an org and its subordinates). A debt whose
 * creditor is an org of the scope is no debt of the consolidated scope: its amount is offset. When the creditor
 * lies under the debtor (or is the debtor), the debt cancels in the debtor's own consolidated row: row offset.
 * Otherwise it cancels only where the rows are totalled over the scope: column offset.
 */
package kd.tmc.tda.common.helper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

public class MergeOffsetHandler {

    /** Offset that cancels the debt in the debtor's own row (negative amount, zero when none). */
    public static final String ROW_OFFSET_FIELDNAME = "rowoffset";

    /** Offset that cancels the debt only in the total over the scope (negative amount, zero when none). */
    public static final String COL_OFFSET_FIELDNAME = "coloffset";

    /**
     * Adds rowoffset and coloffset to financing rows that hold org (the debtor), creditor (the lending org
     * of the group, or null) and repayamount.
     */
    public static DataSet handleOffset(DataSet ds, Long orgViewId, List<Long> orgIds) {
        Set<Long> scope = new HashSet<>(orgIds);
        Map<Long, List<Long>> subOrgs = new HashMap<>();
        RowMeta meta = ds.getRowMeta();
        String[] names = ArrayUtils.addAll(meta.getFieldNames(), ROW_OFFSET_FIELDNAME, COL_OFFSET_FIELDNAME);
        DataType[] types = ArrayUtils.addAll(meta.getDataTypes(), DataType.BigDecimalType, DataType.BigDecimalType);
        DataSetBuilder builder = Algo.create("MergeOffsetHandler.handleOffset").createDataSetBuilder(RowMetaFactory.createRowMeta(names, types));
        for (Row row : ds) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length - 2; i++) {
                values[i] = row.get(i);
            }
            Long creditor = row.getLong("creditor");
            BigDecimal rowOffset = BigDecimal.ZERO;
            BigDecimal colOffset = BigDecimal.ZERO;
            if (creditor != null && scope.contains(creditor) && row.getBigDecimal("repayamount") != null) {
                Long org = row.getLong("org");
                List<Long> underDebtor = subOrgs.computeIfAbsent(org, id ->
                        TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgViewId, Collections.singletonList(id), true));
                if (underDebtor.contains(creditor)) {
                    rowOffset = row.getBigDecimal("repayamount").negate();
                } else {
                    colOffset = row.getBigDecimal("repayamount").negate();
                }
            }
            values[names.length - 2] = rowOffset;
            values[names.length - 1] = colOffset;
            builder.append(values);
        }
        return builder.build();
    }
}
