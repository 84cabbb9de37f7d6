// Stand-in for the host platform's API: a click on an item of a toolbar; its source is the toolbar.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ItemClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final String itemKey;

    public ItemClickEvent(Object toolbar, String itemKey) {
        super(toolbar);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
