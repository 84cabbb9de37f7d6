// Stand-in for the host platform's API: the Row of the in-memory DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

final class RowImpl implements Row {

    final RowMeta meta;
    final Object[] values;

    RowImpl(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    @Override
    public String getString(String field) {
        return Values.toText(get(field));
    }

    @Override
    public Integer getInteger(String field) {
        return Values.toInteger(get(field));
    }

    @Override
    public Long getLong(String field) {
        return Values.toLong(get(field));
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return Values.toDecimal(get(field));
    }

    @Override
    public Date getDate(String field) {
        return Values.toDate(get(field));
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
