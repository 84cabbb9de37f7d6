// Stand-in for the host platform's API: the in-memory DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/** The one DataSet implementation: a RowMeta and a list of value arrays that is never changed. */
final class DataSetImpl implements DataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;
    /** Set by the first read or operation: like the host's, this set is read once. */
    private boolean consumed;
    private boolean walking;

    DataSetImpl(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    static DataSetImpl of(DataSet ds) {
        if (ds == null) {
            throw new IllegalArgumentException("DataSet is null");
        }
        return (DataSetImpl) ds;
    }

    List<Object[]> rows() {
        return rows;
    }

    /** Puts each value in its field's type where that loses nothing. */
    static Object[] convertRow(Object[] row, RowMeta meta) {
        for (int i = 0; i < row.length; i++) {
            row[i] = Values.convert(row[i], meta.getField(i).getDataType());
        }
        return row;
    }

    /**
     * Settles the type of computed column {@code col}: the inferred type when there is one (the
     * values are put in it), else the type of the first value, else text.
     */
    static DataType settleColumn(List<Object[]> out, int col, DataType inferred) {
        if (inferred != null) {
            for (Object[] r : out) {
                r[col] = Values.convert(r[col], inferred);
            }
            return inferred;
        }
        for (Object[] r : out) {
            DataType t = Values.typeOf(r[col]);
            if (t != null) {
                return t;
            }
        }
        return DataType.StringType;
    }

    /** A number of a sum in the class that the rank gives (1, 2 Long; 3 Double; else BigDecimal). */
    static Object sumValue(BigDecimal total, int rank) {
        if (total == null) {
            return null;
        }
        if (rank == 1 || rank == 2) {
            return total.longValue();
        }
        return rank == 3 ? (Object) total.doubleValue() : total;
    }

    static DataType sumType(int rank) {
        return rank == 1 || rank == 2 ? DataType.LongType : rank == 3 ? DataType.DoubleType : DataType.BigDecimalType;
    }

    static List<Object> key(Object[] row, int[] indexes) {
        List<Object> key = new ArrayList<>(indexes.length);
        for (int i : indexes) {
            key.add(Values.key(row[i]));
        }
        return key;
    }

    /** Marks the set read; a second read throws, except the next step of a hasNext/next walk. */
    private DataSetImpl use(boolean walk) {
        if (consumed && !(walk && walking)) {
            throw new IllegalStateException("DataSet already read once (take copy() before a second use): " + this);
        }
        consumed = true;
        walking = walk;
        return this;
    }

    /** Throws when the set was read; reads that leave it unread (copy, isEmpty) check here. */
    private void checkUnread() {
        if (consumed) {
            throw new IllegalStateException("DataSet already read once: " + this);
        }
    }

    private static Field[] fieldsOf(RowMeta meta) {
        return meta.copy().getFields();
    }

    private DataSetImpl derive(List<Object[]> out) {
        return new DataSetImpl(meta.copy(), out);
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        use(false);
        return new Iterator<Row>() {
            private int i;

            @Override
            public boolean hasNext() {
                return i < rows.size();
            }

            @Override
            public Row next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return new RowImpl(meta, rows.get(i++));
            }
        };
    }

    @Override
    public boolean hasNext() {
        use(true);
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new RowImpl(meta, rows.get(cursor++));
    }

    @Override
    public boolean isEmpty() {
        checkUnread();
        return rows.isEmpty();
    }

    @Override
    public void close() {
        // nothing to release
    }

    @Override
    public DataSet copy() {
        checkUnread();
        return derive(rows);
    }

    @Override
    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    @Override
    public DataSet filter(String expr, Map<String, ?> params) {
        use(false);
        Expr.Node node = Expr.parse(expr, meta, params);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (Expr.truth(node.eval(r))) {
                out.add(r);
            }
        }
        return derive(out);
    }

    @Override
    public DataSet filter(FilterFunction function) {
        use(false);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (function.test(new RowImpl(meta, r))) {
                out.add(r);
            }
        }
        return derive(out);
    }

    @Override
    public DataSet where(String expr, Map<String, ?> params) {
        return filter(expr, params);
    }

    @Override
    public DataSet select(String fields) {
        return project(Expr.parseList(fields, meta, null));
    }

    @Override
    public DataSet select(String[] fields) {
        List<Expr.Item> items = new ArrayList<>();
        for (String f : fields) {
            items.addAll(Expr.parseList(f, meta, null));
        }
        return project(items);
    }

    private DataSet project(List<Expr.Item> items) {
        use(false);
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] v = new Object[items.size()];
            for (int j = 0; j < v.length; j++) {
                v[j] = items.get(j).node.eval(r);
            }
            out.add(v);
        }
        Field[] fields = new Field[items.size()];
        for (int j = 0; j < fields.length; j++) {
            fields[j] = new Field(items.get(j).name, settleColumn(out, j, items.get(j).node.type()));
        }
        return new DataSetImpl(new RowMeta(fields), out);
    }

    @Override
    public DataSet addField(String expr, String alias) {
        return addFields(new String[] {expr}, new String[] {alias});
    }

    @Override
    public DataSet addFields(String[] exprs, String[] aliases) {
        use(false);
        if (exprs.length != aliases.length) {
            throw new IllegalArgumentException("addFields: " + exprs.length + " expressions for " + aliases.length + " names");
        }
        int width = meta.getFieldCount();
        Expr.Node[] nodes = new Expr.Node[exprs.length];
        for (int k = 0; k < exprs.length; k++) {
            if (meta.getFieldIndex(aliases[k], false) >= 0) {
                throw new IllegalArgumentException("addFields: field " + aliases[k] + " exists in " + meta);
            }
            nodes[k] = Expr.parse(exprs[k], meta, null);
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] v = Arrays.copyOf(r, width + nodes.length);
            for (int k = 0; k < nodes.length; k++) {
                v[width + k] = nodes[k].eval(r);
            }
            out.add(v);
        }
        Field[] fields = Arrays.copyOf(fieldsOf(meta), width + nodes.length);
        for (int k = 0; k < nodes.length; k++) {
            fields[width + k] = new Field(aliases[k], settleColumn(out, width + k, nodes[k].type()));
        }
        return new DataSetImpl(new RowMeta(fields), out);
    }

    @Override
    public DataSet updateField(String field, String expr) {
        return updateFields(new String[] {field}, new String[] {expr});
    }

    @Override
    public DataSet updateFields(String[] fields, String[] exprs) {
        use(false);
        if (fields.length != exprs.length) {
            throw new IllegalArgumentException("updateFields: " + fields.length + " fields for " + exprs.length + " expressions");
        }
        int[] indexes = new int[fields.length];
        Expr.Node[] nodes = new Expr.Node[fields.length];
        for (int k = 0; k < fields.length; k++) {
            indexes[k] = meta.getFieldIndex(fields[k]);
            nodes[k] = Expr.parse(exprs[k], meta, null);
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] v = r.clone();
            for (int k = 0; k < nodes.length; k++) {
                v[indexes[k]] = nodes[k].eval(r);
            }
            out.add(v);
        }
        Field[] copy = fieldsOf(meta);
        for (int k = 0; k < nodes.length; k++) {
            copy[indexes[k]].setDataType(settleColumn(out, indexes[k], nodes[k].type()));
        }
        return new DataSetImpl(new RowMeta(copy), out);
    }

    @Override
    public DataSet removeFields(String... fields) {
        use(false);
        Set<String> drop = new HashSet<>();
        for (String f : fields) {
            drop.add(f.trim().toLowerCase(Locale.ROOT));
        }
        List<Integer> keep = new ArrayList<>();
        Field[] all = fieldsOf(meta);
        for (int i = 0; i < all.length; i++) {
            if (!drop.contains(all[i].getName().toLowerCase(Locale.ROOT))) {
                keep.add(i);
            }
        }
        Field[] kept = new Field[keep.size()];
        for (int j = 0; j < kept.length; j++) {
            kept[j] = all[keep.get(j)];
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] v = new Object[kept.length];
            for (int j = 0; j < kept.length; j++) {
                v[j] = r[keep.get(j)];
            }
            out.add(v);
        }
        return new DataSetImpl(new RowMeta(kept), out);
    }

    @Override
    public DataSet addBalanceField(String expr, String alias) {
        use(false);
        if (meta.getFieldIndex(alias, false) >= 0) {
            throw new IllegalArgumentException("addBalanceField: field " + alias + " exists in " + meta);
        }
        Expr.Node node = Expr.parse(expr, meta, null);
        int width = meta.getFieldCount();
        List<Object[]> out = new ArrayList<>(rows.size());
        int rank = Values.rank(node.type());
        for (Object[] r : rows) {
            Object[] v = Arrays.copyOf(r, width + 1);
            v[width] = node.eval(r);
            if (v[width] != null) {
                rank = Math.max(rank, Values.rank(v[width]) == 0 ? 4 : Values.rank(v[width]));
            }
            out.add(v);
        }
        BigDecimal total = null;
        for (Object[] v : out) {
            if (v[width] != null) {
                BigDecimal d = Values.toDecimal(v[width]);
                total = total == null ? d : d == null ? total : total.add(d);
            }
            v[width] = sumValue(total, rank);
        }
        Field[] fields = Arrays.copyOf(fieldsOf(meta), width + 1);
        fields[width] = new Field(alias, sumType(rank));
        return new DataSetImpl(new RowMeta(fields), out);
    }

    @Override
    public GroupbyDataSet groupBy() {
        return new GroupbyDataSet(use(false), new String[0]);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(use(false), fields == null ? new String[0] : fields);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(use(false), of(other).use(false));
    }

    @Override
    public DataSet union(DataSet... others) {
        List<DataSetImpl> all = new ArrayList<>();
        all.add(use(false));
        for (DataSet o : others) {
            all.add(of(o).use(false));
        }
        Field[] fields = fieldsOf(meta);
        for (DataSetImpl o : all) {
            if (o.meta.getFieldCount() != fields.length) {
                throw new IllegalArgumentException("union: " + meta + " and " + o.meta + " differ in field count");
            }
            for (int j = 0; j < fields.length; j++) {
                DataType a = fields[j].getDataType();
                DataType b = o.meta.getField(j).getDataType();
                if (Values.rank(a) > 0 && Values.rank(b) > 0) {
                    fields[j].setDataType(Values.wider(a, b));
                }
            }
        }
        RowMeta result = new RowMeta(fields);
        List<Object[]> out = new ArrayList<>();
        for (DataSetImpl o : all) {
            boolean same = Arrays.equals(o.meta.getDataTypes(), result.getDataTypes());
            for (Object[] r : o.rows) {
                out.add(same ? r : convertRow(r.clone(), result));
            }
        }
        return new DataSetImpl(result, out);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        use(false);
        Comparator<Object[]> order = null;
        for (String spec : fields) {
            String[] parts = spec.trim().split("\\s+");
            int index = meta.getFieldIndex(parts[0]);
            boolean desc = parts.length > 1 && parts[1].equalsIgnoreCase("desc");
            if (parts.length > 2 || (parts.length == 2 && !desc && !parts[1].equalsIgnoreCase("asc"))) {
                throw new IllegalArgumentException("orderBy: cannot read \"" + spec + "\"");
            }
            Comparator<Object[]> c = (a, b) -> Values.compareNullable(a[index], b[index]);
            c = desc ? c.reversed() : c;
            order = order == null ? c : order.thenComparing(c);
        }
        List<Object[]> out = new ArrayList<>(rows);
        if (order != null) {
            out.sort(order);
        }
        return derive(out);
    }

    @Override
    public DataSet distinct() {
        use(false);
        int[] all = new int[meta.getFieldCount()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        Set<List<Object>> seen = new LinkedHashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (seen.add(key(r, all))) {
                out.add(r);
            }
        }
        return derive(out);
    }

    @Override
    public DataSet[] splitByFilter(String[] filters, boolean includeOther) {
        use(false);
        Expr.Node[] nodes = new Expr.Node[filters.length];
        List<List<Object[]>> parts = new ArrayList<>();
        for (int i = 0; i < filters.length; i++) {
            nodes[i] = Expr.parse(filters[i], meta, null);
            parts.add(new ArrayList<>());
        }
        List<Object[]> other = new ArrayList<>();
        for (Object[] r : rows) {
            boolean matched = false;
            for (int i = 0; i < nodes.length; i++) {
                if (Expr.truth(nodes[i].eval(r))) {
                    parts.get(i).add(r);
                    matched = true;
                }
            }
            if (!matched) {
                other.add(r);
            }
        }
        if (includeOther) {
            parts.add(other);
        }
        DataSet[] result = new DataSet[parts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = derive(parts.get(i));
        }
        return result;
    }

    @Override
    public DataSet map(MapFunction function) {
        use(false);
        RowMeta result = function.getResultRowMeta().copy();
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] v = function.map(new RowImpl(meta, r));
            if (v.length != result.getFieldCount()) {
                throw new IllegalArgumentException("map: " + v.length + " values for " + result);
            }
            out.add(v);
        }
        return new DataSetImpl(result, out);
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        use(false);
        return new CachedDataSet(meta.copy(), rows);
    }

    @Override
    public String toString() {
        return "DataSet" + meta + " x " + rows.size();
    }
}
