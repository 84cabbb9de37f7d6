// Stand-in for the host platform's API: a data object holding its fields by name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * An object of an entity (its fields are the entity table's columns and entries, names in lower
 * case; an unknown name is an error) or a plain row (any names). A reference field may hold the
 * referenced row's id; reading it with get or getDynamicObject loads that row from the store. An
 * entry of an object read from the store is loaded when it is first read.
 */
public class DynamicObject {
    final DynamicObjectType type;
    /** the entity's table, or null for a plain row */
    final EntityTable table;
    final Map<String, Object> values = new LinkedHashMap<>();
    /** true once the object has been read from or saved to the store */
    boolean stored;

    DynamicObject(DynamicObjectType type, EntityTable table) {
        this.type = type;
        this.table = table;
    }

    String key(String name) {
        if (table == null) {
            if (values.containsKey(name)) {
                return name;
            }
            for (String key : values.keySet()) {
                if (key.equalsIgnoreCase(name)) {
                    return key;
                }
            }
            return name;
        }
        String key = name.toLowerCase(Locale.ROOT);
        if (!table.knows(key)) {
            throw new IllegalArgumentException("entity " + table.name + " has no property " + name);
        }
        return key;
    }

    Object raw(String name) {
        return values.get(key(name));
    }

    public Object get(String name) {
        String key = key(name);
        if (table != null && !table.hasColumn(key)) {
            return getDynamicObjectCollection(key);
        }
        Object value = values.get(key);
        if (table != null && value instanceof Number && table.refs.containsKey(key)) {
            DynamicObject ref = StandInOrm.loadById(table.refs.get(key), ((Number) value).longValue());
            if (ref != null) {
                values.put(key, ref);
            }
            return ref;
        }
        return value;
    }

    public void set(String name, Object value) {
        values.put(key(name), value);
    }

    public Object getPkValue() {
        return table == null ? values.get(key("id")) : values.get("id");
    }

    public String getString(String name) {
        Object value = raw(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = raw(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }


    /** The value as a BigDecimal; an empty value gives zero. */
    public BigDecimal getBigDecimal(String name) {
        Object value = raw(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public Date getDate(String name) {
        return StandInOrm.toDate(raw(name));
    }


    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        throw new IllegalStateException("property " + name + " holds no object but " + value);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String key = key(name);
        Object value = values.get(key);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        if (value != null) {
            throw new IllegalStateException("property " + name + " holds no collection but " + value);
        }
        DynamicObjectCollection collection;
        EntityTable entry = table == null ? null : table.entry(key);
        if (entry == null) {
            collection = new DynamicObjectCollection();
        } else if (stored && values.get("id") != null) {
            collection = StandInOrm.loadEntries(this, entry);
        } else {
            collection = new DynamicObjectCollection(entry.type(), entry);
        }
        values.put(key, collection);
        return collection;
    }

    @Override
    public String toString() {
        return (type == null || type.getName() == null ? "" : type.getName()) + values;
    }
}
