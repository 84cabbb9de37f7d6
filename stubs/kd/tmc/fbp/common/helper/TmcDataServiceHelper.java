// Stand-in for the host platform's API: entity data access for treasury apps, on the stand-in's store.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.StandInOrm;
import kd.bos.orm.query.QFilter;

public final class TmcDataServiceHelper {
    private TmcDataServiceHelper() {
    }

    /** Whether any object of the entity passes the filters. */
    public static boolean exists(String entityName, QFilter[] filters) {
        return StandInOrm.exists(entityName, filters);
    }

    /** The objects of the entity that pass the filters, ordered by orderBy ("f1, f2 desc"), with the listed fields and id. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return StandInOrm.load(entityName, selectProperties, filters, orderBy);
    }

    /** A new, unsaved object of the entity. */
    public static DynamicObject newDynamicObject(String entityName) {
        return StandInOrm.newObject(entityName);
    }
}
