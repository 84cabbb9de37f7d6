/*
 * Helpers shared by the decision-analysis report plug-ins.
 */
package kd.tmc.tda.report.common.helper;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.tmc.tda.common.model.DecisionAnlsParam;

public class DecisionAnlsHelper {

    /** The query date of the parameters; today when none is given. */
    public static Date getQueryDate(Map<String, Object> paramMap) {
        Date queryDate = (Date) paramMap.get("querydate");
        return queryDate == null ? new Date() : queryDate;
    }

    /** Adds each filter to the query parameter as a filter item, with references loaded as objects. */
    public static ReportQueryParam tranFilterToParam(ReportQueryParam param, QFilter[] filters) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (QFilter filter : filters) {
            values.put(filter.getProperty(), filter.getValue());
        }
        for (Map.Entry<String, Object> entry : DecisionAnlsParam.getParamMap(values).entrySet()) {
            param.getFilter().getFilterItems().add(new FilterItemInfo(entry.getKey(), entry.getValue(), "="));
        }
        return param;
    }
}
