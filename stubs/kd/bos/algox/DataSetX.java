// Stand-in for the host platform's API: the data of an AlgoX job (here a DataSet already read).
package kd.bos.algox;

import kd.bos.algo.DataSet;

public class DataSetX {
    private final DataSet dataSet;

    DataSetX(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    @Override
    public String toString() {
        return "DataSetX[" + dataSet + "]";
    }
}
