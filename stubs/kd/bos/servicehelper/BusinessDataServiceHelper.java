// Stand-in for the host platform's API: loading entity objects from the stand-in's store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.StandInOrm;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    /** The first object (by id) of the entity that passes the filters, with the listed fields ("f1,f2") and id; or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = StandInOrm.load(entityName, selectProperties, filters, null);
        return found.length == 0 ? null : found[0];
    }

    /** The object of the entity with this id, with all fields and entries; or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return StandInOrm.loadById(entityName, pk);
    }
}
