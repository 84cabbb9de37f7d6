// Stand-in for the host platform's API: the rows of a DataSet kept for later reads.
package kd.bos.algo;

import java.util.List;

public class CachedDataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;

    CachedDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** A fresh DataSet over the cached rows; may be called any number of times. */
    public DataSet toDataSet(Algo algo, boolean closeAfterRead) {
        return new DataSetImpl(meta.copy(), rows);
    }
}
