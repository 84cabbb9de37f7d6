/*
 * Parameters of the decision-analysis app, one row per parameter number (entity tda_sysparam).
 */
package kd.tmc.tda.common.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SysParamHelper {

    /** Whether report queries may use the DataSet cache: parameter querycache is "true"; off when not set. */
    public static boolean getQueryCacheFlag() {
        DynamicObjectCollection params = QueryServiceHelper.query("tda_sysparam", "paramvalue",
                new QFilter("number", "=", "querycache").toArray());
        return !params.isEmpty() && "true".equalsIgnoreCase(params.get(0).getString("paramvalue"));
    }
}
