/*
 * A rule that computes one field of the rows of a note data set; updateFields applies rules to every
 * row. dateTypeUpdateFunction names a row's term of the query date by its customtype.
 */
package kd.tmc.tda.common.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.tmc.fbp.common.util.DateUtils;

public abstract class DraftBillUpdateFieldFunction {

    private final String field;

    protected DraftBillUpdateFieldFunction(String field) {
        this.field = field;
    }

    /** The new value of the field in the row. */
    protected abstract Object getValue(Row row);

    /** The set with each rule's field replaced by the rule's value, the rules reading the rows as they were. */
    public static DataSet updateFields(DataSet ds, DraftBillUpdateFieldFunction[] functions) {
        RowMeta rowMeta = ds.getRowMeta();
        return ds.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                Object[] values = RowUtil.toArray(row);
                for (DraftBillUpdateFieldFunction function : functions) {
                    values[rowMeta.getFieldIndex(function.field)] = function.getValue(row);
                }
                return values;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
    }

    /**
     * Sets the field to the name of the query date's term of the row's customtype: yyyyMM for month,
     * yyyy'Q'n for quarter, yyyy for year; a row of no term keeps its value.
     */
    public static DraftBillUpdateFieldFunction dateTypeUpdateFunction(Date queryDate, String field) {
        return new DraftBillUpdateFieldFunction(field) {
            @Override
            protected Object getValue(Row row) {
                String termType = row.getString("customtype");
                if ("month".equals(termType)) {
                    return DateUtils.formatString(queryDate, "yyyyMM");
                } else if ("quarter".equals(termType)) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(queryDate);
                    return DateUtils.formatString(queryDate, "yyyy") + "Q" + (cal.get(Calendar.MONTH) / 3 + 1);
                } else if ("year".equals(termType)) {
                    return DateUtils.formatString(queryDate, "yyyy");
                }
                return row.get(field);
            }
        };
    }
}
