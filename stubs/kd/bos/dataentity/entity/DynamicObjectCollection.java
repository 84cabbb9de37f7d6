// Stand-in for the host platform's API: a list of data objects of one type (an entry's rows, or query rows).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collections;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType type;
    private final transient EntityTable table;

    /** An empty collection of untyped rows. */
    public DynamicObjectCollection() {
        this(null, null);
    }

    /** An empty collection whose new rows (addNew) have this type. */
    public DynamicObjectCollection(DynamicObjectType type) {
        this(type, type == null ? null : EntityTable.find(type.getName()));
    }

    DynamicObjectCollection(DynamicObjectType type, EntityTable table) {
        this.type = type;
        this.table = table;
    }

    /** Appends a new empty row of this collection's type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(getDynamicObjectType(), table);
        add(row);
        return row;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type != null ? type : new DynamicObjectType(null, new DataEntityPropertyCollection(Collections.emptyList()));
    }
}
