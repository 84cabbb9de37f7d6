// Stand-in for the host platform's API: the org tree of an org view, read from the store (bos_org_structure).
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMetaFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class TmcOrgDataHelper {
    private TmcOrgDataHelper() {
    }

    /** The orgs under the given ones in the view, the given ones first when includeSelf is set. */
    public static List<Long> getAllSubordinateOrgsForCache(Long orgViewId, List<Long> orgIds, boolean includeSelf) {
        Map<Long, List<Long>> children = children(orgViewId);
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        List<Long> queue = new ArrayList<>(orgIds);
        for (int i = 0; i < queue.size(); i++) {
            for (Long child : children.getOrDefault(queue.get(i), new ArrayList<>())) {
                if (result.add(child)) {
                    queue.add(child);
                }
            }
        }
        return new ArrayList<>(result);
    }

    /** The id, as text, of the view's root org (the one without a parent); null for an empty view. */
    public static String getOrgRootId(Long orgViewId) {
        List<Long> roots = children(orgViewId).get(null);
        return roots == null ? null : String.valueOf(roots.get(0));
    }

    /** The orgs directly under the root; the stand-in has no cache and reads the store each time. */
    public static List<Long> getSecondOrgIdsForCache(Long orgViewId, Long rootOrgId, boolean useCache) {
        return new ArrayList<>(children(orgViewId).getOrDefault(rootOrgId, new ArrayList<>()));
    }

    /** The superiors of an org in the view named by its number, from the root down, without the org. */
    public static List<Long> getAllSuperiorOrgs(String orgViewNumber, Long orgId) {
        DataSet views = QueryServiceHelper.queryDataSet("TmcOrgDataHelper.view", "bos_org_viewschema", "id",
                new QFilter("number", "=", orgViewNumber).toArray(), null);
        List<Long> superiors = new ArrayList<>();
        if (!views.hasNext()) {
            return superiors;
        }
        Map<Long, Long> parents = new HashMap<>();
        children(views.next().getLong("id")).forEach((parent, orgs) -> orgs.forEach(org -> parents.put(org, parent)));
        for (Long parent = parents.get(orgId); parent != null; parent = parents.get(parent)) {
            superiors.add(0, parent);
        }
        return superiors;
    }

    /**
     * The org tree of the view, one row per org from the root down: org, orgid and rowid are the org's id,
     * pid its parent's id, isgroupnode '1' when it has orgs under it, level 1 for the root, mixorgname
     * its name and sortcode its path of positions ("001.002") that orders the tree.
     */
    public static DataSet getOrgDateSet(Long orgViewId) {
        Map<Long, List<Long>> children = children(orgViewId);
        Map<Long, String> names = new HashMap<>();
        DataSet orgs = QueryServiceHelper.queryDataSet("TmcOrgDataHelper.names", "bos_org_structure", "org, org.name name",
                new QFilter("view", "=", orgViewId).toArray(), null);
        while (orgs.hasNext()) {
            Row row = orgs.next();
            names.put(row.getLong("org"), row.getString("name"));
        }
        DataSetBuilder builder = Algo.create("TmcOrgDataHelper.getOrgDateSet").createDataSetBuilder(RowMetaFactory.createRowMeta(
                new String[] {"org", "orgid", "rowid", "pid", "isgroupnode", "level", "mixorgname", "sortcode"},
                new DataType[] {DataType.LongType, DataType.LongType, DataType.LongType, DataType.LongType,
                    DataType.StringType, DataType.IntegerType, DataType.StringType, DataType.StringType}));
        addOrgRows(builder, children, names, null, 1, "");
        return builder.build();
    }

    private static void addOrgRows(DataSetBuilder builder, Map<Long, List<Long>> children, Map<Long, String> names,
                                   Long parent, int level, String parentCode) {
        List<Long> orgs = children.getOrDefault(parent, new ArrayList<>());
        for (int i = 0; i < orgs.size(); i++) {
            Long org = orgs.get(i);
            String code = (parentCode.isEmpty() ? "" : parentCode + ".") + String.format("%03d", i + 1);
            builder.append(new Object[] {org, org, org, parent, children.containsKey(org) ? "1" : "0", level, names.get(org), code});
            addOrgRows(builder, children, names, org, level + 1, code);
        }
    }

    /** Every org of the view. */
    public static List<Long> getAllOrgIdsByViewId(Long orgViewId) {
        List<Long> orgIds = new ArrayList<>();
        children(orgViewId).values().forEach(orgIds::addAll);
        return orgIds;
    }

    private static Map<Long, List<Long>> children(Long orgViewId) {
        DataSet ds = QueryServiceHelper.queryDataSet("TmcOrgDataHelper.tree", "bos_org_structure", "org, parent",
                new QFilter("view", "=", orgViewId).toArray(), "id");
        Map<Long, List<Long>> children = new HashMap<>();
        while (ds.hasNext()) {
            Row row = ds.next();
            children.computeIfAbsent(row.getLong("parent"), k -> new ArrayList<>()).add(row.getLong("org"));
        }
        return children;
    }
}
