// Stand-in for the host platform's API: SQL on the database, here the stand-in's store.
package kd.bos.db;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.StandInOrm;
import kd.bos.db.splittingread.ThreadReadWriteContext;

public final class DB {
    private DB() {
    }

    /** Runs the SQL on the store; the fields are the result columns, named in lower case. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return StandInOrm.sqlDataSet(algoKey, sql, null, null);
    }

    /** Runs the SQL with its '?' parameters on the store. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return StandInOrm.sqlDataSet(algoKey, sql, params, null);
    }

    /** Opens a read scope for this thread; the stand-in has one store, so it routes nothing. */
    public static ThreadReadWriteContext beginThreadRead(String key) {
        return new ThreadReadWriteContext(key);
    }
}
