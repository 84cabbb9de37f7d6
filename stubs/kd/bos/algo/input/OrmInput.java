// Stand-in for the host platform's API: an entity query input for an AlgoX job.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.StandInOrm;
import kd.bos.orm.query.QFilter;

public class OrmInput {
    private final String name;
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;
    private final RowMeta rowMeta;

    public OrmInput(String name, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
        this.name = name;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.rowMeta = rowMeta;
    }

    /**
     * Stand-in plumbing (not part of the host API): runs the query on the store, as
     * QueryServiceHelper.queryDataSet does, with the fields of rowMeta when given.
     */
    public DataSet read() {
        return StandInOrm.queryDataSet(name, entityName, selectFields, filters, null, rowMeta);
    }

    @Override
    public String toString() {
        return "OrmInput[" + name + ", " + entityName + ", " + selectFields + "]";
    }
}
