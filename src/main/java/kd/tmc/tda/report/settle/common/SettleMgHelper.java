/*
 * Date filters of the settlement reports over the summary rows' bizdate.
 */
package kd.tmc.tda.report.settle.common;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.DateUtils;

public class SettleMgHelper {

    /**
     * The filter of the period that ends on the query date: "currmonth" from the first day of its month,
     * "curryear" from the first day of its year. The values it names are put into dateMap under names of
     * their own, so one map serves the filters of both periods.
     */
    public static String getDateFilterStr(String sumType, Date queryDate, Map<String, Object> dateMap) {
        Date start;
        if ("currmonth".equals(sumType)) {
            start = DateUtils.getFirstDayOfMonth(queryDate);
        } else if ("curryear".equals(sumType)) {
            start = DateUtils.getFirstYearDate(queryDate);
        } else {
            throw new KDBizException(ResManager.loadKDString("不支持的汇总类型：{0}", "SettleMgHelper_0", "tmc-tda-report", sumType));
        }
        dateMap.put(sumType + "_begin", start);
        dateMap.put(sumType + "_end", queryDate);
        return "bizdate >= " + sumType + "_begin and bizdate <= " + sumType + "_end";
    }
}
