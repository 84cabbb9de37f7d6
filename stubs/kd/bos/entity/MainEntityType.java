// Stand-in for the host platform's API: the metadata of a form or entity: its display name and properties.
package kd.bos.entity;

import java.util.Collection;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class MainEntityType {
    private final LocaleString displayName;
    private final DataEntityPropertyCollection properties;

    public MainEntityType(String displayName, Collection<String> propertyNames) {
        this.displayName = new LocaleString(displayName);
        this.properties = new DataEntityPropertyCollection(propertyNames);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }
}
