// Stand-in for the host platform's API: one item of a combo field, a stored value and its display name.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {
    private final LocaleString name;

    public ValueMapItem(String value, LocaleString name) {
        this.name = name;
    }

    public LocaleString getName() {
        return name;
    }
}
