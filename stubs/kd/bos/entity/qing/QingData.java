// Stand-in for the host platform's API: the columns and rows a Qing analysis plug-in returns.
package kd.bos.entity.qing;

import java.util.List;

public class QingData {
    private List<Object[]> columns;
    private List<Object[]> rows;

    /** Each column is {field, caption, QingFieldType number, flag}, as getColumnItems gives it. */
    public List<Object[]> getColumns() {
        return columns;
    }

    public void setColumns(List<Object[]> columns) {
        this.columns = columns;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public void setRows(List<Object[]> rows) {
        this.rows = rows;
    }
}
