// Stand-in for the host platform's API: the columns of a DataSet.
package kd.bos.algo;

import java.util.Arrays;

/** The ordered fields of a DataSet; name look-ups ignore case. */
public class RowMeta {

    private final Field[] fields;

    RowMeta(Field[] fields) {
        this.fields = fields;
    }

    /** A copy with fresh Field objects, so a later setDataType on one meta leaves the other alone. */
    RowMeta copy() {
        Field[] copy = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            copy[i] = new Field(fields[i].getName(), fields[i].getDataType());
        }
        return new RowMeta(copy);
    }

    public int getFieldCount() {
        return fields.length;
    }

    /** The Field objects themselves (a changed type shows in this meta). */
    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public DataType[] getDataTypes() {
        DataType[] types = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            types[i] = fields[i].getDataType();
        }
        return types;
    }

    /** The field of that name, or null when there is none. */
    public Field getField(String name) {
        int i = getFieldIndex(name, false);
        return i < 0 ? null : fields[i];
    }

    public Field getField(int index) {
        return fields[index];
    }

    /** The index of the field; throws IllegalArgumentException when there is none. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** The index of the field; when it is missing, throws if {@code failIfMissing}, else returns -1. */
    public int getFieldIndex(String name, boolean failIfMissing) {
        String key = name == null ? "" : name.trim();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(key)) {
                return i;
            }
        }
        if (failIfMissing) {
            throw new IllegalArgumentException("No field " + name + " in " + this);
        }
        return -1;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
