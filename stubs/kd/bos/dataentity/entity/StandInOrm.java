// Stand-in for the host platform's API (internal part): the ORM over the store, called by the service helpers.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.StandInStore;
import kd.bos.orm.query.QFilter;

/**
 * Maps entities, select strings and QFilters onto the store's tables by the rule at the top of
 * tda_schema.sql: a table per entity, a column per field, reference columns named by their COMMENT,
 * dotted paths as left joins, entry x of entity e as table e_x (id, pid, seq, fields).
 */
public final class StandInOrm {
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("case", "when", "then", "else", "end",
            "and", "or", "not", "null", "is", "in", "like", "as", "true", "false", "between", "distinct", "asc",
            "desc", "exists", "escape"));

    private StandInOrm() {
    }

    // ---------------------------------------------------------------- public entry points

    /** The selected fields of the entity's rows that pass the filters, as a DataSet. */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy, RowMeta rowMeta) {
        SqlQuery query = new SqlQuery(entity);
        List<SelectItem> items = query.select(selectFields);
        List<Object> params = new ArrayList<>();
        String sql = query.sql(items, filters, orderBy, params);
        String[] names = items.stream().map(item -> item.name).toArray(String[]::new);
        return runDataSet(algoKey, sql, params, names, rowMeta);
    }

    /** The selected fields of the entity's rows that pass the filters, as plain rows named like the fields. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        SqlQuery query = new SqlQuery(entity);
        List<SelectItem> items = query.select(selectFields);
        List<Object> params = new ArrayList<>();
        String sql = query.sql(items, filters, orderBy, params);
        List<String> names = new ArrayList<>();
        for (SelectItem item : items) {
            names.add(item.name);
        }
        DynamicObjectType type = new DynamicObjectType(null, new DataEntityPropertyCollection(names));
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                DynamicObject row = rows.addNew();
                for (int i = 0; i < names.size(); i++) {
                    row.values.put(names.get(i), readValue(rs, i + 1));
                }
            }
        } catch (SQLException e) {
            throw failure(sql, e);
        }
        return rows;
    }

    /** Whether any row of the entity passes the filters. */
    public static boolean exists(String entity, QFilter[] filters) {
        SqlQuery query = new SqlQuery(entity);
        List<Object> params = new ArrayList<>();
        String where = query.where(filters, params);
        String sql = "SELECT 1 FROM " + query.from() + where + " LIMIT 1";
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return rs.next();
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    /**
     * The objects of the entity that pass the filters, in orderBy order. selectFields lists the fields
     * to fill ("f1,f2,entry.f3"; a dotted reference path fills the reference field); id is always
     * filled. A null or empty list fills every field and entry.
     */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        SqlQuery query = new SqlQuery(entity);
        List<Object> params = new ArrayList<>();
        String where = query.where(filters, params);
        String order = query.orderBy(orderBy);
        String sql = "SELECT t0.\"id\" FROM " + query.from() + where
                + " ORDER BY " + (order.isEmpty() ? "" : order + ", ") + "t0.\"id\"";
        Set<Long> ids = new LinkedHashSet<>();
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
        } catch (SQLException e) {
            throw failure(sql, e);
        }
        Spec spec = Spec.parse(query.main, selectFields);
        return loadRows(query.main, "id", ids, spec).toArray(new DynamicObject[0]);
    }

    /** The object of the entity with this id, with all its fields and entries, or null. */
    public static DynamicObject loadById(String entity, Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk == null) {
            return null;
        }
        long id = pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(pk.toString().trim());
        EntityTable table = EntityTable.require(entity);
        List<DynamicObject> found = loadRows(table, "id", Collections.singleton(id), Spec.ALL);
        return found.isEmpty() ? null : found.get(0);
    }

    /** A new, unsaved object of the entity (no id yet; saving gives it one). */
    public static DynamicObject newObject(String entity) {
        EntityTable table = EntityTable.require(entity);
        return new DynamicObject(table.type(), table);
    }

    /**
     * Saves each object: a new id from tda_id_seq when it has none, an update of the given fields when
     * its row exists, else an insert; each entry collection held by the object replaces the stored
     * entry rows.
     */
    public static void save(DynamicObject[] objects) {
        if (objects == null) {
            return;
        }
        for (DynamicObject object : objects) {
            if (object != null) {
                saveRow(object, null);
            }
        }
    }

    /** Runs SQL with '?' parameters on the store as a DataSet; names and types from rowMeta when given. */
    public static DataSet sqlDataSet(String algoKey, String sql, Object[] params, RowMeta rowMeta) {
        List<Object> list = new ArrayList<>();
        if (params != null) {
            for (Object param : params) {
                list.add(param(param));
            }
        }
        return runDataSet(algoKey, sql, list, null, rowMeta);
    }

    // ---------------------------------------------------------------- loading objects

    /** Entry rows of an object read from the store (all their fields). */
    static DynamicObjectCollection loadEntries(DynamicObject parent, EntityTable entry) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entry.type(), entry);
        Object id = parent.values.get("id");
        if (id instanceof Number) {
            rows.addAll(loadRows(entry, "pid", Collections.singleton(((Number) id).longValue()), Spec.ALL));
        }
        return rows;
    }

    /** Which fields and entries a load fills. */
    private static final class Spec {
        static final Spec ALL = new Spec(null);

        /** null: all columns */
        final Set<String> fields;
        /** entry name -> what to fill of it; for ALL every entry with ALL */
        final Map<String, Spec> entries = new LinkedHashMap<>();

        Spec(Set<String> fields) {
            this.fields = fields;
        }

        static Spec parse(EntityTable table, String selectFields) {
            if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
                return ALL;
            }
            Map<String, List<String>> tails = new LinkedHashMap<>();
            Spec spec = new Spec(new LinkedHashSet<>(Collections.singleton("id")));
            for (String item : splitTopLevel(selectFields)) {
                String path = item.trim().split("\\s+")[0].toLowerCase(Locale.ROOT);
                if (path.isEmpty()) {
                    continue;
                }
                int dot = path.indexOf('.');
                String head = dot < 0 ? path : path.substring(0, dot);
                if (table.hasColumn(head)) {
                    spec.fields.add(head);
                } else if (table.entry(head) != null) {
                    List<String> list = tails.computeIfAbsent(head, k -> new ArrayList<>());
                    list.add(dot < 0 ? "*" : path.substring(dot + 1));
                } else {
                    throw new IllegalArgumentException("entity " + table.name + " has no field " + head + " (select " + selectFields + ")");
                }
            }
            for (Map.Entry<String, List<String>> tail : tails.entrySet()) {
                EntityTable entry = table.entry(tail.getKey());
                spec.entries.put(tail.getKey(), tail.getValue().contains("*") ? ALL : parse(entry, String.join(",", tail.getValue())));
            }
            return spec;
        }
    }

    /** Rows of the table whose keyColumn is one of keys, as objects filled per spec, ordered by keys (then seq, id). */
    private static List<DynamicObject> loadRows(EntityTable table, String keyColumn, Collection<Long> keys, Spec spec) {
        List<DynamicObject> result = new ArrayList<>();
        for (List<DynamicObject> rows : loadGrouped(table, keyColumn, keys, spec).values()) {
            result.addAll(rows);
        }
        return result;
    }

    /** Rows of the table whose keyColumn is one of keys, grouped by key in the order of keys. */
    private static Map<Long, List<DynamicObject>> loadGrouped(EntityTable table, String keyColumn, Collection<Long> keys, Spec spec) {
        Map<Long, List<DynamicObject>> byKey = new LinkedHashMap<>();
        for (Long key : keys) {
            byKey.put(key, new ArrayList<>());
        }
        if (keys.isEmpty()) {
            return byKey;
        }
        List<Object> params = new ArrayList<>(byKey.keySet());
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(quote(table.name)).append(" WHERE ")
                .append(quote(keyColumn)).append(" IN (");
        for (int i = 0; i < params.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        sql.append(table.hasColumn("seq") ? ") ORDER BY \"seq\", \"id\"" : ") ORDER BY \"id\"");
        List<Long> ids = new ArrayList<>();
        Map<Long, DynamicObject> byId = new HashMap<>();
        try (PreparedStatement ps = prepare(sql.toString(), params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                DynamicObject object = new DynamicObject(table.type(), table);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    String column = meta.getColumnLabel(i).toLowerCase(Locale.ROOT);
                    if (spec.fields == null || spec.fields.contains(column) || column.equals(keyColumn)) {
                        object.values.put(column, readValue(rs, i));
                    }
                }
                object.stored = true;
                long id = rs.getLong("id");
                ids.add(id);
                byId.put(id, object);
                byKey.get(rs.getLong(keyColumn)).add(object);
            }
        } catch (SQLException e) {
            throw failure(sql.toString(), e);
        }
        Map<String, Spec> entries = spec.entries;
        if (spec.fields == null) {
            entries = new LinkedHashMap<>();
            for (String name : table.entryNames()) {
                entries.put(name, Spec.ALL);
            }
        }
        for (Map.Entry<String, Spec> entrySpec : entries.entrySet()) {
            EntityTable entry = table.entry(entrySpec.getKey());
            Map<Long, List<DynamicObject>> children = loadGrouped(entry, "pid", ids, entrySpec.getValue());
            for (Long id : ids) {
                DynamicObjectCollection collection = new DynamicObjectCollection(entry.type(), entry);
                collection.addAll(children.get(id));
                byId.get(id).values.put(entrySpec.getKey(), collection);
            }
        }
        return byKey;
    }

    // ---------------------------------------------------------------- saving objects

    private static void saveRow(DynamicObject object, Long parentId) {
        EntityTable table = object.table;
        if (table == null) {
            String entity = object.type == null ? null : object.type.getName();
            table = EntityTable.require(entity);
        }
        Map<String, Object> values = object.values;
        if (parentId != null) {
            values.put("pid", parentId);
        }
        Object idValue = values.get("id");
        long id;
        if (idValue instanceof DynamicObject) {
            idValue = ((DynamicObject) idValue).getPkValue();
        }
        if (idValue == null || (idValue instanceof Number && ((Number) idValue).longValue() == 0)
                || idValue.toString().trim().isEmpty()) {
            id = nextId();
            values.put("id", id);
        } else {
            id = idValue instanceof Number ? ((Number) idValue).longValue() : Long.parseLong(idValue.toString().trim());
            values.put("id", id);
        }
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> field : values.entrySet()) {
            String column = field.getKey().toLowerCase(Locale.ROOT);
            if (!"id".equals(column) && table.hasColumn(column)) {
                columns.add(column);
                params.add(param(field.getValue()));
            }
        }
        String sql;
        if (rowExists(table, id)) {
            if (columns.isEmpty()) {
                sql = null;
            } else {
                StringBuilder update = new StringBuilder("UPDATE ").append(quote(table.name)).append(" SET ");
                for (int i = 0; i < columns.size(); i++) {
                    update.append(i == 0 ? "" : ", ").append(quote(columns.get(i))).append(" = ?");
                }
                sql = update.append(" WHERE \"id\" = ?").toString();
                params.add(id);
            }
        } else {
            StringBuilder insert = new StringBuilder("INSERT INTO ").append(quote(table.name)).append(" (\"id\"");
            StringBuilder marks = new StringBuilder("?");
            for (String column : columns) {
                insert.append(", ").append(quote(column));
                marks.append(", ?");
            }
            sql = insert.append(") VALUES (").append(marks).append(')').toString();
            params.add(0, id);
        }
        if (sql != null) {
            try (PreparedStatement ps = prepare(sql, params)) {
                ps.executeUpdate();
            } catch (SQLException e) {
                throw failure(sql, e);
            }
        }
        object.stored = true;
        for (Map.Entry<String, Object> field : new ArrayList<>(values.entrySet())) {
            String name = field.getKey().toLowerCase(Locale.ROOT);
            if (field.getValue() instanceof DynamicObjectCollection && !table.hasColumn(name)) {
                EntityTable entry = table.entry(name);
                if (entry == null) {
                    continue;
                }
                deleteEntries(entry, Collections.singletonList(id));
                int seq = 0;
                for (DynamicObject child : (DynamicObjectCollection) field.getValue()) {
                    seq++;
                    if (entry.hasColumn("seq")) {
                        child.values.put("seq", seq);
                    }
                    saveRowAs(child, entry, id);
                }
            }
        }
    }

    private static void saveRowAs(DynamicObject child, EntityTable entry, long parentId) {
        if (child.table == null || !child.table.name.equals(entry.name)) {
            DynamicObject typed = new DynamicObject(entry.type(), entry);
            for (Map.Entry<String, Object> field : child.values.entrySet()) {
                typed.values.put(field.getKey().toLowerCase(Locale.ROOT), field.getValue());
            }
            saveRow(typed, parentId);
            child.values.put("id", typed.values.get("id"));
            child.values.put("pid", parentId);
            child.stored = true;
        } else {
            saveRow(child, parentId);
        }
    }

    /** Deletes the entry rows under these parents, and their own entries first. */
    private static void deleteEntries(EntityTable entry, List<Long> parentIds) {
        if (parentIds.isEmpty()) {
            return;
        }
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < parentIds.size(); i++) {
            in.append(i == 0 ? "?" : ", ?");
        }
        List<Object> params = new ArrayList<>(parentIds);
        if (!entry.entryNames().isEmpty()) {
            List<Long> childIds = new ArrayList<>();
            String sql = "SELECT \"id\" FROM " + quote(entry.name) + " WHERE \"pid\" IN (" + in + ")";
            try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    childIds.add(rs.getLong(1));
                }
            } catch (SQLException e) {
                throw failure(sql, e);
            }
            for (String name : entry.entryNames()) {
                deleteEntries(entry.entry(name), childIds);
            }
        }
        String sql = "DELETE FROM " + quote(entry.name) + " WHERE \"pid\" IN (" + in + ")";
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.executeUpdate();
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    private static boolean rowExists(EntityTable table, long id) {
        String sql = "SELECT 1 FROM " + quote(table.name) + " WHERE \"id\" = ?";
        try (PreparedStatement ps = prepare(sql, Collections.singletonList(id)); ResultSet rs = ps.executeQuery()) {
            return rs.next();
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    private static long nextId() {
        String sql = "SELECT NEXT VALUE FOR tda_id_seq";
        try (Statement statement = StandInStore.connection().createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    // ---------------------------------------------------------------- SQL from select strings and filters

    private static final class SelectItem {
        final String name;
        final String sql;

        SelectItem(String name, String sql) {
            this.name = name;
            this.sql = sql;
        }
    }

    /** One query on an entity: the joins that its paths need, made once per path prefix. */
    private static final class SqlQuery {
        final EntityTable main;
        final Map<String, String> aliases = new HashMap<>();
        final Map<String, EntityTable> tables = new HashMap<>();
        final StringBuilder joins = new StringBuilder();
        int next = 1;

        SqlQuery(String entity) {
            main = EntityTable.require(entity);
            aliases.put("", "t0");
            tables.put("t0", main);
        }

        /** The SQL column of a field path: "f", "ref", "ref.id", "ref.f", "entry.f", "entry.ref.f", ... */
        String column(String path) {
            String text = path == null ? "" : path.trim();
            if (text.matches("-?\\d+(\\.\\d+)?")) {
                return text;
            }
            String[] parts = text.toLowerCase(Locale.ROOT).split("\\.");
            String prefix = "";
            String alias = "t0";
            EntityTable table = main;
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                boolean last = i == parts.length - 1;
                if (last) {
                    if (table.hasColumn(part)) {
                        return alias + "." + quote(part);
                    }
                    throw new IllegalArgumentException("no field " + part + " in " + table.name + " (path " + path + " of " + main.name + ")");
                }
                String key = prefix + part;
                if (table.hasColumn(part)) {
                    String ref = table.refs.get(part);
                    if (ref == null) {
                        throw new IllegalArgumentException(table.name + "." + part + " is no reference (path " + path + " of " + main.name + ")");
                    }
                    if (i + 1 == parts.length - 1 && "id".equals(parts[i + 1])) {
                        return alias + "." + quote(part);
                    }
                    String joined = aliases.get(key);
                    if (joined == null) {
                        EntityTable target = EntityTable.require(ref);
                        joined = "j" + next++;
                        joins.append(" LEFT JOIN ").append(quote(target.name)).append(' ').append(joined).append(" ON ")
                                .append(joined).append(".\"id\" = ").append(alias).append('.').append(quote(part));
                        aliases.put(key, joined);
                        tables.put(joined, target);
                    }
                    alias = joined;
                } else {
                    EntityTable entry = table.entry(part);
                    if (entry == null) {
                        throw new IllegalArgumentException("no field or entry " + part + " in " + table.name + " (path " + path + " of " + main.name + ")");
                    }
                    String joined = aliases.get(key);
                    if (joined == null) {
                        joined = "e" + next++;
                        joins.append(" LEFT JOIN ").append(quote(entry.name)).append(' ').append(joined).append(" ON ")
                                .append(joined).append(".\"pid\" = ").append(alias).append(".\"id\"");
                        aliases.put(key, joined);
                        tables.put(joined, entry);
                    }
                    alias = joined;
                }
                table = tables.get(alias);
                prefix = key + ".";
            }
            throw new IllegalArgumentException("empty field path of " + main.name);
        }

        /** The items of a select string: "path", "path alias", "path as alias", or an expression over paths. */
        List<SelectItem> select(String selectFields) {
            List<SelectItem> items = new ArrayList<>();
            if (selectFields == null || selectFields.trim().isEmpty()) {
                throw new IllegalArgumentException("no fields selected from " + main.name);
            }
            for (String item : splitTopLevel(selectFields)) {
                String text = item.trim();
                if (text.isEmpty()) {
                    continue;
                }
                List<Token> tokens = lex(text);
                String alias = null;
                int n = tokens.size();
                if (n >= 3 && tokens.get(n - 2).isWord("as") && tokens.get(n - 1).kind == Kind.WORD) {
                    alias = tokens.get(n - 1).text;
                    tokens = tokens.subList(0, n - 2);
                } else if (n >= 2 && tokens.get(n - 1).kind == Kind.WORD && !tokens.get(n - 1).isKeyword()
                        && tokens.get(n - 1).text.indexOf('.') < 0 && tokens.get(n - 2).endsExpression()) {
                    alias = tokens.get(n - 1).text;
                    tokens = tokens.subList(0, n - 1);
                }
                String name;
                if (alias != null) {
                    name = alias;
                } else if (tokens.size() == 1 && tokens.get(0).kind == Kind.WORD) {
                    name = tokens.get(0).text;
                } else {
                    name = text;
                }
                items.add(new SelectItem(name.toLowerCase(Locale.ROOT), expression(tokens)));
            }
            return items;
        }

        String expression(List<Token> tokens) {
            StringBuilder sql = new StringBuilder();
            for (int i = 0; i < tokens.size(); i++) {
                Token token = tokens.get(i);
                String out;
                if (token.kind == Kind.WORD) {
                    boolean call = i + 1 < tokens.size() && tokens.get(i + 1).isSymbol("(");
                    out = token.isKeyword() ? token.text.toUpperCase(Locale.ROOT) : call ? token.text : column(token.text);
                } else if (token.isSymbol("==")) {
                    out = "=";
                } else {
                    out = token.text;
                }
                if (sql.length() > 0) {
                    sql.append(' ');
                }
                sql.append(out);
            }
            return sql.toString();
        }

        String where(QFilter[] filters, List<Object> params) {
            StringBuilder sql = new StringBuilder();
            if (filters != null) {
                for (QFilter filter : filters) {
                    if (filter == null) {
                        continue;
                    }
                    sql.append(sql.length() == 0 ? " WHERE (" : " AND (").append(filter.toSql(this::column, params)).append(')');
                }
            }
            return sql.toString();
        }

        /** "f1, f2 desc" as SQL, or "" */
        String orderBy(String orderBy) {
            if (orderBy == null || orderBy.trim().isEmpty()) {
                return "";
            }
            StringBuilder sql = new StringBuilder();
            for (String item : splitTopLevel(orderBy)) {
                String[] words = item.trim().split("\\s+");
                if (words[0].isEmpty()) {
                    continue;
                }
                String direction = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? " DESC" : " ASC";
                sql.append(sql.length() == 0 ? "" : ", ").append(column(words[0])).append(direction);
            }
            return sql.toString();
        }

        String from() {
            return quote(main.name) + " t0" + joins;
        }

        String sql(List<SelectItem> items, QFilter[] filters, String orderBy, List<Object> params) {
            StringBuilder select = new StringBuilder("SELECT ");
            for (int i = 0; i < items.size(); i++) {
                select.append(i == 0 ? "" : ", ").append(items.get(i).sql).append(" AS c").append(i + 1);
            }
            String where = where(filters, params);
            String order = orderBy(orderBy);
            return select + " FROM " + from() + where + (order.isEmpty() ? "" : " ORDER BY " + order);
        }
    }

    private enum Kind { WORD, STRING, NUMBER, SYMBOL }

    private static final class Token {
        final Kind kind;
        final String text;

        Token(Kind kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        boolean isWord(String word) {
            return kind == Kind.WORD && text.equalsIgnoreCase(word);
        }

        boolean isSymbol(String symbol) {
            return kind == Kind.SYMBOL && text.equals(symbol);
        }

        boolean isKeyword() {
            return kind == Kind.WORD && KEYWORDS.contains(text.toLowerCase(Locale.ROOT));
        }

        /** Whether an expression can end with this token (so that a word after it is an alias). */
        boolean endsExpression() {
            switch (kind) {
                case STRING:
                case NUMBER:
                    return true;
                case SYMBOL:
                    return ")".equals(text);
                default:
                    String word = text.toLowerCase(Locale.ROOT);
                    return !KEYWORDS.contains(word) || "end".equals(word) || "null".equals(word)
                            || "true".equals(word) || "false".equals(word);
            }
        }
    }

    private static List<Token> lex(String text) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                int j = i + 1;
                while (j < n) {
                    if (text.charAt(j) == '\'') {
                        if (j + 1 < n && text.charAt(j + 1) == '\'') {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                if (j >= n) {
                    throw new IllegalArgumentException("unclosed quote in " + text);
                }
                tokens.add(new Token(Kind.STRING, text.substring(i, j + 1)));
                i = j + 1;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1)))) {
                int j = i;
                while (j < n && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(new Token(Kind.NUMBER, text.substring(i, j)));
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_'
                        || (text.charAt(j) == '.' && j + 1 < n && (Character.isLetter(text.charAt(j + 1)) || text.charAt(j + 1) == '_')))) {
                    j++;
                }
                tokens.add(new Token(Kind.WORD, text.substring(i, j)));
                i = j;
            } else {
                String two = i + 1 < n ? text.substring(i, i + 2) : "";
                if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("==") || two.equals("||")) {
                    tokens.add(new Token(Kind.SYMBOL, two));
                    i += 2;
                } else {
                    tokens.add(new Token(Kind.SYMBOL, String.valueOf(c)));
                    i++;
                }
            }
        }
        return tokens;
    }

    /** Splits on commas outside quotes and parentheses. */
    private static List<String> splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    private static String quote(String identifier) {
        return '"' + identifier.toLowerCase(Locale.ROOT).replace("\"", "\"\"") + '"';
    }

    // ---------------------------------------------------------------- JDBC and DataSets

    private static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = StandInStore.connection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }

    private static RuntimeException failure(String sql, SQLException e) {
        return new IllegalStateException("store query failed: " + sql + ": " + e.getMessage(), e);
    }

    /** A value to bind: an object stands for its id, dates become timestamps. */
    static Object param(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((Date) value).getTime());
        }
        return value;
    }

    /** A column value as the stand-in holds it: text, Integer, Long, BigDecimal, Double, Boolean, java.util.Date. */
    private static Object readValue(ResultSet rs, int column) throws SQLException {
        Object value = rs.getObject(column);
        if (value instanceof Clob) {
            return rs.getString(column);
        }
        if (value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Date || value instanceof LocalDate || value instanceof LocalDateTime || value instanceof OffsetDateTime) {
            return toDate(value);
        }
        return value;
    }

    /** A date-like value as a plain java.util.Date. */
    static Date toDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return value.getClass() == Date.class ? (Date) value : new Date(((Date) value).getTime());
        }
        if (value instanceof LocalDate) {
            return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof OffsetDateTime) {
            return Date.from(((OffsetDateTime) value).toInstant());
        }
        throw new IllegalStateException("not a date: " + value);
    }

    private static DataSet runDataSet(String algoKey, String sql, List<Object> params, String[] names, RowMeta rowMeta) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            int count = meta.getColumnCount();
            String[] fieldNames;
            DataType[] types;
            int[] source = new int[count];
            for (int i = 0; i < count; i++) {
                source[i] = i + 1;
            }
            if (rowMeta != null) {
                fieldNames = rowMeta.getFieldNames();
                types = rowMeta.getDataTypes();
                source = new int[fieldNames.length];
                String[] resultNames = new String[count];
                for (int i = 0; i < count; i++) {
                    resultNames[i] = names != null ? names[i] : meta.getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
                }
                for (int f = 0; f < fieldNames.length; f++) {
                    source[f] = -1;
                    for (int i = 0; i < count; i++) {
                        if (resultNames[i].equalsIgnoreCase(fieldNames[f])) {
                            source[f] = i + 1;
                        }
                    }
                    if (source[f] < 0) {
                        if (fieldNames.length != count) {
                            throw new IllegalArgumentException("field " + fieldNames[f] + " of the given row meta is not in the result of " + sql);
                        }
                        source[f] = f + 1;
                    }
                }
            } else {
                fieldNames = new String[count];
                types = new DataType[count];
                for (int i = 0; i < count; i++) {
                    fieldNames[i] = names != null ? names[i] : meta.getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
                    types[i] = dataType(meta.getColumnType(i + 1));
                }
            }
            RowMeta resultMeta = rowMeta != null ? rowMeta : RowMetaFactory.createRowMeta(fieldNames, types);
            DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(resultMeta);
            while (rs.next()) {
                Object[] row = new Object[fieldNames.length];
                for (int f = 0; f < fieldNames.length; f++) {
                    row[f] = convert(readValue(rs, source[f]), types[f]);
                }
                builder.append(row);
            }
            return builder.build();
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    private static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return DataType.BigDecimalType;
            case Types.DOUBLE:
            case Types.REAL:
            case Types.FLOAT:
                return DataType.DoubleType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
                return DataType.DateType;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }

    private static boolean is(DataType type, DataType constant) {
        return type == constant || (type != null && type.equals(constant));
    }

    /** A value in the representation of the field's type. */
    private static Object convert(Object value, DataType type) {
        if (value == null) {
            return null;
        }
        if (is(type, DataType.StringType)) {
            return value instanceof String ? value : value.toString();
        }
        if (is(type, DataType.LongType)) {
            return value instanceof Number ? (Object) ((Number) value).longValue() : (Object) new BigDecimal(value.toString().trim()).longValue();
        }
        if (is(type, DataType.IntegerType)) {
            return value instanceof Number ? (Object) ((Number) value).intValue() : (Object) new BigDecimal(value.toString().trim()).intValue();
        }
        if (is(type, DataType.BigDecimalType)) {
            if (value instanceof BigDecimal) {
                return value;
            }
            if (value instanceof Double) {
                return BigDecimal.valueOf((Double) value);
            }
            return new BigDecimal(value.toString().trim());
        }
        if (is(type, DataType.DoubleType)) {
            return value instanceof Number ? (Object) ((Number) value).doubleValue() : (Object) Double.valueOf(value.toString().trim());
        }
        if (is(type, DataType.BooleanType)) {
            if (value instanceof Boolean) {
                return value;
            }
            if (value instanceof Number) {
                return ((Number) value).doubleValue() != 0;
            }
            String text = value.toString().trim();
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        }
        if (is(type, DataType.DateType)) {
            return toDate(value);
        }
        if (is(type, DataType.TimestampType)) {
            return new java.sql.Timestamp(toDate(value).getTime());
        }
        return value;
    }
}
