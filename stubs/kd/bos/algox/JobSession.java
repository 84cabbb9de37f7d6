// Stand-in for the host platform's API: an AlgoX job session; its inputs are read at once.
package kd.bos.algox;

import kd.bos.algo.input.DbInput;
import kd.bos.algo.input.OrmInput;

public class JobSession {
    private final String name;

    JobSession(String name) {
        this.name = name;
    }

    /** Runs the input's SQL on the store. */
    public DataSetX fromInput(DbInput input) {
        return new DataSetX(input.read());
    }

    /** Runs the input's entity query on the store. */
    public DataSetX fromInput(OrmInput input) {
        return new DataSetX(input.read());
    }

    @Override
    public String toString() {
        return "JobSession[" + name + "]";
    }
}
