/*
 * Value helpers of the decision-analysis reports: expression literals, field values and dates.
 */
package kd.tmc.tda.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.tmc.fbp.common.util.DateUtils;

public class DecisionCommonHelper {

    /** The text as a string literal of a DataSet expression: in single quotes, inner quotes escaped. */
    public static String stringFormat(String text) {
        return "'" + (text == null ? "" : text.replace("'", "\\'")) + "'";
    }

    /**
     * The distinct non-null values of the field, as the given class (Long, Integer, BigDecimal,
     * Date or String), in row order; the set is closed.
     */
    @SuppressWarnings("unchecked")
    public static <T> Set<T> getFieldValues(DataSet ds, String field, Class<T> clazz) {
        Set<T> values = new LinkedHashSet<>();
        try {
            for (Row row : ds) {
                Object value;
                if (clazz == Long.class) {
                    value = row.getLong(field);
                } else if (clazz == Integer.class) {
                    value = row.getInteger(field);
                } else if (clazz == BigDecimal.class) {
                    value = row.getBigDecimal(field);
                } else if (clazz == Date.class) {
                    value = row.getDate(field);
                } else if (clazz == String.class) {
                    value = row.getString(field);
                } else {
                    value = clazz.cast(row.get(field));
                }
                if (value != null) {
                    values.add((T) value);
                }
            }
        } finally {
            ds.close();
        }
        return values;
    }

    /** The query date at the start of its day; a date after today gives today. */
    public static Date fixQueryDate(Date queryDate) {
        Date today = DateUtils.getDataFormat(new Date(), false);
        Date day = DateUtils.getDataFormat(queryDate == null ? today : queryDate, false);
        return day.after(today) ? today : day;
    }

    /** The number text without exponent (1E+2 gives 100); "0" for null or blank text. */
    public static String toPlainString(String number) {
        if (number == null || number.trim().isEmpty()) {
            return "0";
        }
        return new BigDecimal(number.trim()).toPlainString();
    }
}
