// Stand-in for the host platform's API: a named, typed column of a RowMeta.
package kd.bos.algo;

/** A column: its name (as written when it was made) and its type, which a caller may change. */
public class Field {

    private final String name;
    private DataType dataType;

    Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
