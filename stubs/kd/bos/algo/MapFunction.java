// Stand-in for the host platform's API: a row mapping for DataSet.map.
package kd.bos.algo;

public interface MapFunction {

    /** The values of the result row, in the order of {@link #getResultRowMeta()}. */
    Object[] map(Row row);

    RowMeta getResultRowMeta();
}
