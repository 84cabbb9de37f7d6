// Stand-in for the host platform's API: one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One row. Field names ignore case. The typed getters convert: numbers between their classes,
 * numeric text to numbers, a number to its text; a null value gives null.
 */
public interface Row {

    Object get(int index);

    Object get(String field);

    String getString(String field);

    Integer getInteger(String field);

    Long getLong(String field);

    BigDecimal getBigDecimal(String field);

    Date getDate(String field);
}
