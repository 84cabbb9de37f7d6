/*
 * The global parameters of a decision-analysis query (org view, org, currency, query date, amount unit,
 * snapshot item) as a parameter map and as QFilters.
 */
package kd.tmc.tda.common.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DecisionAnlsParam {
    /** The reference parameters and the entity of each. */
    private static final Map<String, String> REFERENCES = new LinkedHashMap<>();

    static {
        REFERENCES.put("orgview", "bos_org_viewschema");
        REFERENCES.put("org", "bos_org");
        REFERENCES.put("currency", "bd_currency");
    }

    /**
     * A copy of the map in which a reference given by its id is loaded as an object and a query date given
     * as "yyyy-MM-dd" text becomes a date; other entries are copied as they are.
     */
    public static Map<String, Object> getParamMap(Map<String, Object> paramMap) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            Object value = entry.getValue();
            String entity = REFERENCES.get(entry.getKey());
            if (entity != null && value != null && !(value instanceof DynamicObject)) {
                value = BusinessDataServiceHelper.loadSingle(Long.valueOf(value.toString()), entity);
            } else if ("querydate".equals(entry.getKey()) && value instanceof String) {
                try {
                    value = new SimpleDateFormat("yyyy-MM-dd").parse((String) value);
                } catch (ParseException e) {
                    throw new IllegalArgumentException("querydate: " + value, e);
                }
            }
            result.put(entry.getKey(), value);
        }
        return result;
    }

    /** One filter for each parameter with a value: "in" for a collection, else "=". */
    public static QFilter[] mapToQfilter(Map<String, Object> paramMap) {
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            if (entry.getValue() != null) {
                filters.add(new QFilter(entry.getKey(), entry.getValue() instanceof Collection ? "in" : "=", entry.getValue()));
            }
        }
        return filters.toArray(new QFilter[0]);
    }
}
