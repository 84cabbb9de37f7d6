/*
 * Common helpers of the decision-analysis reports.
 */
package kd.tmc.tda.common.helper;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import kd.bos.form.IPageCache;

import org.apache.commons.lang3.tuple.Pair;

public class TdaCommonHelper {

    /** Calls the public method of that name without arguments on the object and returns its result. */
    public static Object invokeMethod(Object target, String methodName)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return target.getClass().getMethod(methodName).invoke(target);
    }

    /**
     * The selected type and value (period type and period, term type and term) as a pair. Values
     * given in the parameters are kept in the page cache under the same keys, so a later call
     * without parameters (a linkage, with null) reads the last selection from there.
     */
    public static Pair<String, String> getTypeLinkValue(IPageCache pageCache, Map<String, Object> paramMap,
                                                        String typeKey, String valueKey) {
        return Pair.of(getSelectValue(pageCache, paramMap, typeKey), getSelectValue(pageCache, paramMap, valueKey));
    }

    /**
     * The selected value of the key: from the parameters when they hold one, which is then kept in
     * the page cache, else the one last kept there; null when neither has it.
     */
    public static String getSelectValue(IPageCache pageCache, Map<String, Object> paramMap, String key) {
        Object value = paramMap == null ? null : paramMap.get(key);
        if (value != null && !value.toString().isEmpty()) {
            pageCache.put(key, value.toString());
            return value.toString();
        }
        return pageCache.get(key);
    }
}
