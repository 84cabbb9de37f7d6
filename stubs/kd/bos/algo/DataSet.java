// Stand-in for the host platform's API: a set of rows with a RowMeta.
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

/**
 * Rows in memory with their RowMeta. As on the host, a set is read once: iterating it (iterator,
 * or one hasNext/next walk) or handing it to an operation that makes another set consumes it, and
 * a second use throws IllegalStateException. copy() taken before gives a set of its own and leaves
 * this one unread; close() is always allowed. Expressions: see Expr.
 */
public interface DataSet extends Iterable<Row>, Iterator<Row> {

    RowMeta getRowMeta();

    @Override
    Iterator<Row> iterator();

    @Override
    boolean hasNext();

    @Override
    Row next();

    boolean isEmpty();

    void close();

    DataSet copy();

    DataSet filter(String expr);

    /** Filter with named parameters; {@code x in name} takes a collection or array parameter. */
    DataSet filter(String expr, Map<String, ?> params);

    DataSet filter(FilterFunction function);

    /** Same as {@link #filter(String, Map)}. */
    DataSet where(String expr, Map<String, ?> params);

    /** A comma-separated list of {@code expr}, {@code expr alias} or {@code expr as alias}. */
    DataSet select(String fields);

    DataSet select(String[] fields);

    DataSet addField(String expr, String alias);

    DataSet addFields(String[] exprs, String[] aliases);

    /** Replaces the field's values (its type follows the expression); the field keeps its place. */
    DataSet updateField(String field, String expr);

    DataSet updateFields(String[] fields, String[] exprs);

    /** Drops the named fields; names that are not there are ignored. */
    DataSet removeFields(String... fields);

    /** Adds a running total of the expression over the rows in their order. */
    DataSet addBalanceField(String expr, String alias);

    GroupbyDataSet groupBy();

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet leftJoin(DataSet other);

    /** Appends the rows of the others, matching columns by position; names come from this set. */
    DataSet union(DataSet... others);

    /** Sorts by fields, each {@code "f"}, {@code "f asc"} or {@code "f desc"}; nulls sort lowest. */
    DataSet orderBy(String[] fields);

    DataSet distinct();

    /**
     * One set per filter with the rows that match it (a row may match several), and when
     * {@code includeOther} is true one more with the rows that match none.
     */
    DataSet[] splitByFilter(String[] filters, boolean includeOther);

    DataSet map(MapFunction function);

    CachedDataSet cache(CacheHint hint);
}
