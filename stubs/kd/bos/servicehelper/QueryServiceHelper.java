// Stand-in for the host platform's API: queries on entities, answered from the stand-in's store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.StandInOrm;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    /**
     * The selected fields ("path", "path alias", "path as alias" or an expression over paths, comma
     * separated) of the entity's rows that pass all filters, ordered by orderBy ("f1, f2 desc") when
     * given. Fields are named by alias, else by path, in lower case.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return StandInOrm.queryDataSet(algoKey, entityName, selectFields, filters, orderBy, null);
    }

    /** Whether any row of the entity passes all filters. */
    public static boolean exists(String entityName, QFilter[] filters) {
        return StandInOrm.exists(entityName, filters);
    }

    /** Like queryDataSet, as plain rows whose properties are the field names. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return StandInOrm.query(entityName, selectFields, filters, null);
    }
}
