// Stand-in for the host platform's API: a row predicate for DataSet.filter.
package kd.bos.algo;

public interface FilterFunction {

    boolean test(Row row);
}
