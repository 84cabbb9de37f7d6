// Stand-in for the host platform's API: value conversion and comparison for the DataSet engine.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Conversions and comparisons shared by rows, expressions and operations. */
final class Values {

    static final MathContext DIVISION = MathContext.DECIMAL128;
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    private Values() {
    }

    static String toText(Object v) {
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    /** The number, or null for null or blank text; throws for text that is not a number. */
    static BigDecimal toDecimal(Object v) {
        if (v == null || (v instanceof String && ((String) v).trim().isEmpty())) {
            return null;
        }
        BigDecimal d = decimalOrNull(v);
        if (d == null) {
            throw new IllegalArgumentException("Not a number: " + v);
        }
        return d;
    }

    static Integer toInteger(Object v) {
        BigDecimal d = toDecimal(v);
        return d == null ? null : d.intValue();
    }

    static Long toLong(Object v) {
        BigDecimal d = toDecimal(v);
        return d == null ? null : d.longValue();
    }

    static Date toDate(Object v) {
        if (v == null || (v instanceof String && ((String) v).trim().isEmpty())) {
            return null;
        }
        Date d = dateOrNull(v);
        if (d == null) {
            throw new IllegalArgumentException("Not a date: " + v);
        }
        return d;
    }

    /** The value as a number when it is a number or numeric text, else null. */
    static BigDecimal decimalOrNull(Object v) {
        try {
            if (v instanceof BigDecimal) {
                return (BigDecimal) v;
            }
            if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
                return BigDecimal.valueOf(((Number) v).longValue());
            }
            if (v instanceof BigInteger) {
                return new BigDecimal((BigInteger) v);
            }
            if (v instanceof Number) {
                return BigDecimal.valueOf(((Number) v).doubleValue());
            }
            if (v instanceof String) {
                return new BigDecimal(((String) v).trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    static Date dateOrNull(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        if (v instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof String) {
            String text = ((String) v).trim();
            for (String pattern : DATE_PATTERNS) {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                try {
                    return format.parse(text);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        return null;
    }

    static Boolean booleanOrNull(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof String) {
            String text = ((String) v).trim();
            if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
                return Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
                return Boolean.FALSE;
            }
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return null;
    }

    /** 1 Integer, 2 Long, 3 Double, 4 BigDecimal, 0 not a number. */
    static int rank(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return 1;
        }
        if (v instanceof Long || v instanceof BigInteger) {
            return 2;
        }
        if (v instanceof Double || v instanceof Float) {
            return 3;
        }
        return v instanceof BigDecimal ? 4 : 0;
    }

    static int rank(DataType t) {
        if (DataType.IntegerType.equals(t)) {
            return 1;
        }
        if (DataType.LongType.equals(t)) {
            return 2;
        }
        if (DataType.DoubleType.equals(t)) {
            return 3;
        }
        return DataType.BigDecimalType.equals(t) ? 4 : 0;
    }

    static DataType typeOfRank(int rank) {
        switch (rank) {
            case 1:
                return DataType.IntegerType;
            case 2:
                return DataType.LongType;
            case 3:
                return DataType.DoubleType;
            case 4:
                return DataType.BigDecimalType;
            default:
                return null;
        }
    }

    /** The type of a value, or null for null and unknown classes. */
    static DataType typeOf(Object v) {
        if (v instanceof String) {
            return DataType.StringType;
        }
        if (rank(v) > 0) {
            return typeOfRank(rank(v));
        }
        if (v instanceof Boolean) {
            return DataType.BooleanType;
        }
        if (v instanceof Timestamp) {
            return DataType.TimestampType;
        }
        return v instanceof Date ? DataType.DateType : null;
    }

    /** The wider of two types when both are numeric, else the first known one. */
    static DataType wider(DataType a, DataType b) {
        if (rank(a) > 0 && rank(b) > 0) {
            return typeOfRank(Math.max(rank(a), rank(b)));
        }
        return a != null ? a : b;
    }

    /**
     * The value in the representation of the type where that loses nothing (numbers between
     * classes, numeric text to numbers, numbers to text, text to booleans and dates); otherwise
     * the value as it is.
     */
    static Object convert(Object v, DataType t) {
        if (v == null || t == null) {
            return v;
        }
        switch (rank(t)) {
            case 1:
            case 2: {
                if (rank(v) == rank(t)) {
                    return v;
                }
                BigDecimal d = decimalOrNull(v);
                try {
                    if (d != null) {
                        return rank(t) == 1 ? (Object) d.intValueExact() : (Object) d.longValueExact();
                    }
                } catch (ArithmeticException e) {
                    return v;
                }
                return v;
            }
            case 3: {
                BigDecimal d = v instanceof Double ? null : decimalOrNull(v);
                return d == null ? v : d.doubleValue();
            }
            case 4: {
                BigDecimal d = decimalOrNull(v);
                return d == null ? v : d;
            }
            default:
                break;
        }
        if (DataType.StringType.equals(t)) {
            return v instanceof Number || v instanceof Boolean || v instanceof Character ? toText(v) : v;
        }
        if (DataType.BooleanType.equals(t)) {
            Boolean b = booleanOrNull(v);
            return b == null ? v : b;
        }
        if (DataType.DateType.equals(t) || DataType.TimestampType.equals(t)) {
            Date d = v instanceof Date ? null : dateOrNull(v);
            if (d == null) {
                return v;
            }
            return DataType.TimestampType.equals(t) ? new Timestamp(d.getTime()) : d;
        }
        return v;
    }

    /** Orders two non-null values: numbers (and numeric text against numbers) by value, dates as dates. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = decimalOrNull(a);
            BigDecimal y = decimalOrNull(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = dateOrNull(a);
            Date y = dateOrNull(b);
            if (x != null && y != null) {
                return Long.compare(x.getTime(), y.getTime());
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = booleanOrNull(a);
            Boolean y = booleanOrNull(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return toText(a).compareTo(toText(b));
    }

    /** Nulls first. */
    static int compareNullable(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return compare(a, b);
    }

    /** Equality of two values as the comparisons see it; false when either is null. */
    static boolean eq(Object a, Object b) {
        return a != null && b != null && compare(a, b) == 0;
    }

    /** A key under which equal values (1, 1L and 1.00; a date and the same timestamp) meet. */
    static Object key(Object v) {
        if (rank(v) > 0) {
            BigDecimal d = decimalOrNull(v);
            return d == null ? v : d.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        if (v instanceof Date) {
            return "\u0000date:" + ((Date) v).getTime();
        }
        return v;
    }
}
