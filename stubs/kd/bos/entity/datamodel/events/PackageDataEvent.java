// Stand-in for the host platform's API: the formatting of one cell of a list report; its source is the column.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final transient DynamicObject rowData;
    private final transient Object formatValue;
    private final Set<String> noLinkKey = new HashSet<>();

    public PackageDataEvent(Object column, DynamicObject rowData, Object formatValue) {
        super(column);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    /** The field keys whose cell in this row is shown without a hyperlink; a handler adds to it. */
    public Set<String> getNoLinkKey() {
        return noLinkKey;
    }
}
