// Stand-in for the host platform's API: row helpers.
package kd.bos.algo;

public class RowUtil {

    private RowUtil() {
    }

    /** A new array with the row's values in field order. */
    public static Object[] toArray(Row row) {
        return ((RowImpl) row).values.clone();
    }
}
