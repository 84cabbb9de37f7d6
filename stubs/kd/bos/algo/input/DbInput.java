// Stand-in for the host platform's API: an SQL input for an AlgoX job.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.StandInOrm;

public class DbInput {
    private final String name;
    private final String routeKey;
    private final String sql;
    private final Object[] params;
    private final RowMeta rowMeta;

    public DbInput(String name, String routeKey, String sql, Object[] params, RowMeta rowMeta) {
        this.name = name;
        this.routeKey = routeKey;
        this.sql = sql;
        this.params = params;
        this.rowMeta = rowMeta;
    }

    /**
     * Stand-in plumbing (not part of the host API): runs the SQL on the store. The fields are those
     * of rowMeta (matched to result columns by name, else by position) or, without it, the columns.
     */
    public DataSet read() {
        return StandInOrm.sqlDataSet(name, sql, params, rowMeta);
    }

    @Override
    public String toString() {
        return "DbInput[" + name + ", " + routeKey + ", " + sql + "]";
    }
}
