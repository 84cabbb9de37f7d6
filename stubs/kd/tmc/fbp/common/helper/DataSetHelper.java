// Stand-in for the host platform's API: copies of a DataSet for callers that read it more than once.
package kd.tmc.fbp.common.helper;

import kd.bos.algo.DataSet;

public final class DataSetHelper {
    private DataSetHelper() {
    }

    /** Two copies of the set. */
    public static DataSet[] copy(DataSet ds) {
        return copy(ds, 2);
    }

    /** The given number of copies of the set, each with all its rows. */
    public static DataSet[] copy(DataSet ds, int count) {
        DataSet[] copies = new DataSet[count];
        for (int i = 0; i < count; i++) {
            copies[i] = ds.copy();
        }
        return copies;
    }
}
