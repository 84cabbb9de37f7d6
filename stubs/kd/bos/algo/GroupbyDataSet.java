// Stand-in for the host platform's API: a grouping of a DataSet awaiting its aggregates.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups rows by the key fields (in order of first appearance) and adds one column per aggregate,
 * in call order. Each aggregate call adds to this object and returns it. An aggregate takes a
 * field or an expression; without an alias its column is named as written. sum skips nulls and
 * gives Long for integers, Double for doubles, BigDecimal otherwise (null when a group has no
 * value); avg gives BigDecimal; count counts rows. Without key fields the result is one row, also
 * for a set without rows (sums null, count 0).
 */
public class GroupbyDataSet {

    private final DataSetImpl source;
    private final String[] fields;
    private final List<Aggregate> aggregates = new ArrayList<>();
    private boolean finished;

    GroupbyDataSet(DataSetImpl source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    private static final class Aggregate {
        final String kind;
        final Expr.Node node;
        final String name;

        Aggregate(String kind, Expr.Node node, String name) {
            this.kind = kind;
            this.node = node;
            this.name = name;
        }
    }

    private static final class State {
        BigDecimal total;
        long count;
        Object best;
        int rank;
    }

    private GroupbyDataSet add(String kind, String expr, String alias) {
        Expr.Item item = Expr.parseItem(expr, source.getRowMeta(), null);
        aggregates.add(new Aggregate(kind, item.node, alias != null ? alias : item.name));
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return add("sum", field, null);
    }

    public GroupbyDataSet sum(String expr, String alias) {
        return add("sum", expr, alias);
    }

    public GroupbyDataSet avg(String field) {
        return add("avg", field, null);
    }

    public GroupbyDataSet min(String field) {
        return add("min", field, null);
    }

    /** The row count of each group, in a column named count. */
    public GroupbyDataSet count() {
        return count("count");
    }

    /** The row count of each group, in a column of the given name. */
    public GroupbyDataSet count(String alias) {
        aggregates.add(new Aggregate("count", null, alias));
        return this;
    }

    public DataSet finish() {
        if (finished) {
            throw new IllegalStateException("finish() called twice: the input is read once");
        }
        finished = true;
        RowMeta meta = source.getRowMeta();
        int[] keys = new int[fields.length];
        for (int k = 0; k < fields.length; k++) {
            keys[k] = meta.getFieldIndex(fields[k]);
        }
        int n = aggregates.size();
        Map<List<Object>, Object[]> firstRows = new LinkedHashMap<>();
        Map<List<Object>, State[]> states = new LinkedHashMap<>();
        int[] ranks = new int[n];
        for (int a = 0; a < n; a++) {
            ranks[a] = aggregates.get(a).node == null ? 0 : Values.rank(aggregates.get(a).node.type());
        }
        for (Object[] r : source.rows()) {
            List<Object> key = DataSetImpl.key(r, keys);
            State[] group = states.get(key);
            if (group == null) {
                group = new State[n];
                for (int a = 0; a < n; a++) {
                    group[a] = new State();
                }
                states.put(key, group);
                firstRows.put(key, r);
            }
            for (int a = 0; a < n; a++) {
                Aggregate agg = aggregates.get(a);
                State s = group[a];
                if (agg.node == null) {
                    s.count++;
                    continue;
                }
                Object v = agg.node.eval(r);
                if (v == null) {
                    continue;
                }
                if (agg.kind.equals("sum") || agg.kind.equals("avg")) {
                    BigDecimal d = Values.toDecimal(v);
                    if (d == null) {
                        continue;
                    }
                    s.total = s.total == null ? d : s.total.add(d);
                    s.count++;
                    ranks[a] = Math.max(ranks[a], Values.rank(v) == 0 ? 4 : Values.rank(v));
                } else if (s.best == null || (agg.kind.equals("max") ? Values.compare(v, s.best) > 0
                        : Values.compare(v, s.best) < 0)) {
                    s.best = v;
                }
            }
        }
        if (keys.length == 0 && states.isEmpty()) {
            // without keys the whole set is one group: one row even when the set has none
            State[] group = new State[n];
            for (int a = 0; a < n; a++) {
                group[a] = new State();
            }
            states.put(new ArrayList<>(), group);
        }
        List<Object[]> out = new ArrayList<>(states.size());
        for (Map.Entry<List<Object>, State[]> e : states.entrySet()) {
            Object[] first = firstRows.get(e.getKey());
            Object[] v = new Object[keys.length + n];
            for (int k = 0; k < keys.length; k++) {
                v[k] = first[keys[k]];
            }
            for (int a = 0; a < n; a++) {
                State s = e.getValue()[a];
                switch (aggregates.get(a).kind) {
                    case "sum":
                        v[keys.length + a] = DataSetImpl.sumValue(s.total, ranks[a]);
                        break;
                    case "avg":
                        v[keys.length + a] = s.total == null ? null
                                : s.total.divide(BigDecimal.valueOf(s.count), Values.DIVISION);
                        break;
                    case "count":
                        v[keys.length + a] = s.count;
                        break;
                    default:
                        v[keys.length + a] = s.best;
                        break;
                }
            }
            out.add(v);
        }
        Field[] result = new Field[keys.length + n];
        for (int k = 0; k < keys.length; k++) {
            result[k] = new Field(fields[k].trim(), meta.getField(keys[k]).getDataType());
        }
        for (int a = 0; a < n; a++) {
            Aggregate agg = aggregates.get(a);
            DataType type;
            switch (agg.kind) {
                case "sum":
                    type = DataSetImpl.sumType(ranks[a]);
                    break;
                case "avg":
                    type = DataType.BigDecimalType;
                    break;
                case "count":
                    type = DataType.LongType;
                    break;
                default:
                    type = DataSetImpl.settleColumn(out, keys.length + a, agg.node.type());
                    break;
            }
            result[keys.length + a] = new Field(agg.name, type);
        }
        return new DataSetImpl(new RowMeta(result), out);
    }
}
