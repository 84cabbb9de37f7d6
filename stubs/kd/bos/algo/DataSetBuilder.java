// Stand-in for the host platform's API: collects rows into a DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects rows for a RowMeta. A value is put in its field's type where that loses nothing
 * (0 into a BigDecimal field gives 0, "1" into an Integer field gives 1); other values stay as
 * they are.
 */
public class DataSetBuilder {

    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta.copy();
    }

    public DataSetBuilder append(Object[] row) {
        if (row.length != meta.getFieldCount()) {
            throw new IllegalArgumentException("row has " + row.length + " values for " + meta.getFieldCount()
                    + " fields " + meta);
        }
        rows.add(DataSetImpl.convertRow(row.clone(), meta));
        return this;
    }

    public DataSetBuilder append(Row row) {
        return append(RowUtil.toArray(row));
    }

    public DataSet build() {
        return new DataSetImpl(meta.copy(), new ArrayList<>(rows));
    }
}
