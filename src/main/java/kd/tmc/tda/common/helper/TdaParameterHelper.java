/*
 * Parameters of the decision analysis app (entity tda_parameter, one value per number).
 */
package kd.tmc.tda.common.helper;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TdaParameterHelper {

    /** Number of the flag that reports loans from the group's finance companies as their own financing type. */
    public static final String FIN_COMPANY = "fincompany";

    /**
     * Whether loans from a finance company of the group (financetype 2) count as a financing type of their
     * own; when the flag is off or not set they count as other financing.
     */
    public static boolean getFinCompanyFlag() {
        DataSet ds = QueryServiceHelper.queryDataSet("TdaParameterHelper.getFinCompanyFlag", "tda_parameter", "paramvalue",
                new QFilter("number", "=", FIN_COMPANY).toArray(), null);
        if (!ds.hasNext()) {
            return false;
        }
        String value = ds.next().getString("paramvalue");
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
