// Stand-in for the host platform's API: the entry point that makes DataSets from rows.
package kd.bos.algo;

public class Algo {

    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }

    @Override
    public String toString() {
        return "Algo(" + key + ")";
    }
}
