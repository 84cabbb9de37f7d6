// Stand-in for the host platform's API: a query condition "property compare value", combined with and/or.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/**
 * One condition (property, compare op, value) followed by the conditions joined to it with and/or,
 * read left to right: a.and(b).or(c) is ((a and b) or c). Compare ops: =, ==, !=, <>, >, >=, <, <=,
 * in, not in, like, not like, is null, is not null. "= null" tests for null and "!= null" for not
 * null. For in, the value is a Collection, an array or a single value; an empty in is false and an
 * empty not in is true. A DynamicObject value stands for its id.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * Stand-in plumbing (not part of the host API): this filter as an SQL condition. column turns a
     * property into an SQL column expression; each value goes into params behind a '?'.
     */
    public String toSql(Function<String, String> column, List<Object> params) {
        StringBuilder sql = new StringBuilder(conditionSql(column, params));
        for (Object[] nest : nests) {
            String nested = ((QFilter) nest[1]).toSql(column, params);
            sql.insert(0, '(').append(' ').append(nest[0]).append(" (").append(nested).append("))");
        }
        return sql.toString();
    }

    private String conditionSql(Function<String, String> column, List<Object> params) {
        String op = cp == null ? "" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        String col = column.apply(property);
        switch (op) {
            case "is null":
                return col + " IS NULL";
            case "is not null":
                return col + " IS NOT NULL";
            case "in":
            case "not in": {
                List<Object> values = values(value);
                if (values.isEmpty()) {
                    return "in".equals(op) ? "1=0" : "1=1";
                }
                StringBuilder sql = new StringBuilder(col).append("in".equals(op) ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.size(); i++) {
                    sql.append(i == 0 ? "?" : ", ?");
                    params.add(param(values.get(i)));
                }
                return sql.append(')').toString();
            }
            case "=":
            case "==":
            case "!=":
            case "<>":
                if (value == null) {
                    return col + ("=".equals(op) || "==".equals(op) ? " IS NULL" : " IS NOT NULL");
                }
                params.add(param(value));
                return col + ("==".equals(op) ? " = " : " " + op + " ") + "?";
            case ">":
            case ">=":
            case "<":
            case "<=":
            case "like":
            case "not like":
                params.add(param(value));
                return col + " " + op.toUpperCase(Locale.ROOT) + " ?";
            default:
                throw new IllegalArgumentException("unsupported compare op '" + cp + "' in filter on " + property);
        }
    }

    private static List<Object> values(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            for (int i = 0, n = Array.getLength(value); i < n; i++) {
                values.add(Array.get(value, i));
            }
        } else {
            values.add(value);
        }
        return values;
    }

    private static Object param(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((java.util.Date) value).getTime());
        }
        return value;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.insert(0, '(').append(' ').append(nest[0]).append(" (").append(nest[1]).append("))");
        }
        return text.toString();
    }
}
