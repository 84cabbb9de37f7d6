// Stand-in for the host platform's API: the properties of an entity type, each known by its name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.IMetadata;

public class DataEntityPropertyCollection extends ArrayList<IMetadata> {
    private static final long serialVersionUID = 1L;

    public DataEntityPropertyCollection(Collection<String> names) {
        for (String name : names) {
            add(new Property(name));
        }
    }

    /** Whether a property of this name is present (names compare ignoring case). */
    public boolean containsKey(String name) {
        for (IMetadata property : this) {
            if (property.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static final class Property implements IMetadata {
        private final String name;

        Property(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
