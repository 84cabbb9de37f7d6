// Stand-in for the host platform's API (internal part): the store's description of one entity table.
package kd.bos.dataentity.entity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.StandInStore;

/**
 * A table of the store read from INFORMATION_SCHEMA: its columns, its reference columns (those whose
 * COMMENT names an entity) and its entry tables (name_x with a pid column). Instances are made per
 * operation, so tables added by a later script are seen.
 */
final class EntityTable {
    final String name;
    /** column name -> SQL data type name, in table order */
    final Map<String, String> columns;
    /** reference column -> referenced entity */
    final Map<String, String> refs;
    private final Map<String, Optional<EntityTable>> entries = new HashMap<>();
    private List<String> entryNames;
    private DynamicObjectType type;

    private EntityTable(String name, Map<String, String> columns, Map<String, String> refs) {
        this.name = name;
        this.columns = columns;
        this.refs = refs;
    }

    /** The table of this entity key, or null when the store has none. */
    static EntityTable find(String entity) {
        if (entity == null || entity.isEmpty()) {
            return null;
        }
        String table = entity.toLowerCase(Locale.ROOT);
        Map<String, String> columns = new LinkedHashMap<>();
        Map<String, String> refs = new HashMap<>();
        String sql = "select column_name, data_type, remarks from information_schema.columns"
                + " where table_schema = schema() and table_name = ? order by ordinal_position";
        try (PreparedStatement ps = StandInStore.connection().prepareStatement(sql)) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String column = rs.getString(1).toLowerCase(Locale.ROOT);
                    columns.put(column, rs.getString(2));
                    String remarks = rs.getString(3);
                    if (remarks != null && !remarks.trim().isEmpty()) {
                        refs.put(column, remarks.trim().toLowerCase(Locale.ROOT));
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot read the columns of " + table, e);
        }
        return columns.isEmpty() ? null : new EntityTable(table, columns, refs);
    }

    /** Like find, but an entity without a table is an error. */
    static EntityTable require(String entity) {
        EntityTable table = find(entity);
        if (table == null) {
            throw new IllegalArgumentException("the store has no table for entity " + entity);
        }
        return table;
    }

    boolean hasColumn(String column) {
        return columns.containsKey(column);
    }

    /** The entry table of entry x (table name_x with a pid column), or null. */
    EntityTable entry(String entryName) {
        return entries.computeIfAbsent(entryName, x -> {
            EntityTable child = find(name + "_" + x);
            return Optional.ofNullable(child != null && child.hasColumn("pid") ? child : null);
        }).orElse(null);
    }

    /** Whether name is a column or an entry of this table. */
    boolean knows(String property) {
        return hasColumn(property) || entry(property) != null;
    }

    /** The entries that a full load fills: tables name_x with a pid column and no '_' in x. */
    List<String> entryNames() {
        if (entryNames == null) {
            List<String> found = new ArrayList<>();
            String sql = "select distinct table_name from information_schema.columns"
                    + " where table_schema = schema() and column_name = 'pid' and table_name like ? escape '\\'";
            try (PreparedStatement ps = StandInStore.connection().prepareStatement(sql)) {
                ps.setString(1, name.replace("\\", "\\\\").replace("_", "\\_").replace("%", "\\%") + "\\_%");
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String x = rs.getString(1).toLowerCase(Locale.ROOT).substring(name.length() + 1);
                        if (!x.isEmpty() && x.indexOf('_') < 0 && !hasColumn(x)) {
                            found.add(x);
                        }
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException("cannot read the entries of " + name, e);
            }
            Collections.sort(found);
            entryNames = found;
        }
        return entryNames;
    }

    /** The type of this entity's objects: its columns, then its entries. */
    DynamicObjectType type() {
        if (type == null) {
            List<String> names = new ArrayList<>(columns.keySet());
            names.addAll(entryNames());
            type = new DynamicObjectType(name, new DataEntityPropertyCollection(names));
        }
        return type;
    }
}
