// Stand-in for the host platform's API: saving entity objects to the stand-in's store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.StandInOrm;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    /**
     * Inserts or updates each object's row (a new object gets its id from tda_id_seq) and replaces
     * the stored rows of each entry it holds. Returns the saved objects.
     */
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        StandInOrm.save(dataEntities);
        return dataEntities;
    }
}
