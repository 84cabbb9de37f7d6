// Stand-in for the host platform's API: a join of two DataSets awaiting its keys and fields.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A left join. on(l, r) pairs a left field with a right field (call it again for more
 * keys). select names the result fields, each
 * {@code "f"}, {@code "f alias"} or {@code "f as alias"}: with one array each name is looked up in
 * the left set, then in the right one; with two arrays, in each side. Without select the result
 * has all left fields and the right fields whose names the left lacks. Keys match by value (1 and
 * 1L; a text key is read in the type of the other side's key); null keys match nothing.
 */
public class JoinDataSet {

    private final DataSetImpl left;
    private final DataSetImpl right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] anyFields;
    private String[] leftFields;
    private String[] rightFields;
    private boolean finished;

    JoinDataSet(DataSetImpl left, DataSetImpl right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] fields) {
        this.anyFields = fields;
        this.leftFields = null;
        this.rightFields = null;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.anyFields = null;
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    /** One result column: side (0 left, 1 right), index there, name and type. */
    private static final class Column {
        final int side;
        final int index;
        final String name;
        final DataType type;

        Column(int side, int index, String name, DataType type) {
            this.side = side;
            this.index = index;
            this.name = name;
            this.type = type;
        }
    }

    public DataSet finish() {
        if (finished) {
            throw new IllegalStateException("finish() called twice: the input is read once");
        }
        finished = true;
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        if (keys.isEmpty()) {
            throw new IllegalStateException("join without on(..)");
        }
        int[] li = new int[keys.size()];
        int[] ri = new int[keys.size()];
        for (int k = 0; k < keys.size(); k++) {
            li[k] = lm.getFieldIndex(keys.get(k)[0], false);
            ri[k] = rm.getFieldIndex(keys.get(k)[1], false);
            if (li[k] < 0 || ri[k] < 0) {
                throw new IllegalArgumentException("join on " + keys.get(k)[0] + " = " + keys.get(k)[1]
                        + ": left " + lm + ", right " + rm);
            }
        }
        List<Column> columns = new ArrayList<>();
        if (anyFields != null) {
            for (String spec : anyFields) {
                columns.add(column(spec, -1));
            }
        } else if (leftFields != null) {
            for (String spec : leftFields) {
                columns.add(column(spec, 0));
            }
            for (String spec : rightFields == null ? new String[0] : rightFields) {
                columns.add(column(spec, 1));
            }
        } else {
            for (int i = 0; i < lm.getFieldCount(); i++) {
                columns.add(new Column(0, i, lm.getField(i).getName(), lm.getField(i).getDataType()));
            }
            for (int i = 0; i < rm.getFieldCount(); i++) {
                if (lm.getFieldIndex(rm.getField(i).getName(), false) < 0) {
                    columns.add(new Column(1, i, rm.getField(i).getName(), rm.getField(i).getDataType()));
                }
            }
        }
        // A text key against a key of another type is read in that type ("1" meets 1, "2024-01-31" a date).
        DataType[] lconv = new DataType[li.length];
        DataType[] rconv = new DataType[ri.length];
        for (int k = 0; k < li.length; k++) {
            DataType lt = lm.getField(li[k]).getDataType();
            DataType rt = rm.getField(ri[k]).getDataType();
            if (DataType.StringType.equals(lt) && !DataType.StringType.equals(rt)) {
                lconv[k] = rt;
            } else if (DataType.StringType.equals(rt) && !DataType.StringType.equals(lt)) {
                rconv[k] = lt;
            }
        }
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] r : right.rows()) {
            List<Object> key = key(r, ri, rconv);
            if (!key.contains(null)) {
                index.computeIfAbsent(key, x -> new ArrayList<>()).add(r);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.rows()) {
            List<Object> key = key(l, li, lconv);
            List<Object[]> matches = key.contains(null) ? null : index.get(key);
            if (matches != null) {
                for (Object[] r : matches) {
                    out.add(combine(columns, l, r));
                }
            } else {
                out.add(combine(columns, l, null));
            }
        }
        Field[] fields = new Field[columns.size()];
        for (int j = 0; j < fields.length; j++) {
            fields[j] = new Field(columns.get(j).name, columns.get(j).type);
        }
        return new DataSetImpl(new RowMeta(fields), out);
    }

    private static List<Object> key(Object[] row, int[] indexes, DataType[] conversions) {
        List<Object> key = new ArrayList<>(indexes.length);
        for (int k = 0; k < indexes.length; k++) {
            key.add(Values.key(Values.convert(row[indexes[k]], conversions[k])));
        }
        return key;
    }

    private static Object[] combine(List<Column> columns, Object[] l, Object[] r) {
        Object[] v = new Object[columns.size()];
        for (int j = 0; j < v.length; j++) {
            Column c = columns.get(j);
            v[j] = c.side == 0 ? l[c.index] : r == null ? null : r[c.index];
        }
        return v;
    }

    /** Reads "f", "f alias" or "f as alias" and finds f on the given side (-1: left, then right). */
    private Column column(String spec, int side) {
        String[] parts = spec.trim().split("\\s+");
        String name = parts[0];
        String alias = name;
        if (parts.length == 2) {
            alias = parts[1];
        } else if (parts.length == 3 && parts[1].equalsIgnoreCase("as")) {
            alias = parts[2];
        } else if (parts.length != 1) {
            throw new IllegalArgumentException("join select: cannot read \"" + spec + "\"");
        }
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        int i = side == 1 ? -1 : lm.getFieldIndex(name, false);
        if (i >= 0) {
            return new Column(0, i, alias, lm.getField(i).getDataType());
        }
        int j = side == 0 ? -1 : rm.getFieldIndex(name, false);
        if (j >= 0) {
            return new Column(1, j, alias, rm.getField(j).getDataType());
        }
        throw new IllegalArgumentException("join select: no field " + name + " in " + (side == 0 ? lm : side == 1 ? rm : lm + " or " + rm));
    }
}
