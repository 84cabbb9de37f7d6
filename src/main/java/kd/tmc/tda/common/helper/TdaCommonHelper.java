/*
 * Common helpers of the decision-analysis reports.
 */
package kd.tmc.tda.common.helper;

import java.lang.reflect.InvocationTargetException;

public class TdaCommonHelper {

    /** Calls the public method of that name without arguments on the object and returns its result. */
    public static Object invokeMethod(Object target, String methodName)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return target.getClass().getMethod(methodName).invoke(target);
    }
}
