/*
 * Display helpers of the investment reports: the period label of each period row, the names of the
 * investment types and the position of a period label among the periods of a query date.
 */
package kd.tmc.tda.report.invest.helper;

import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.tda.common.helper.InvestCostDateHelper;

public class InvestReportDataHelper {

    private static final String TMC_TDA_REPORT = "tmc-tda-report";

    private InvestReportDataHelper() {
    }

    /** Adds the field date: the label of the row's period (datetype) among the periods of the query date. */
    public static DataSet parseDateType(DataSet ds, Date queryDate) {
        String[] labels = InvestCostDateHelper.getDateArray(queryDate);
        StringBuilder expr = new StringBuilder("case datetype");
        for (int i = 0; i < labels.length; i++) {
            expr.append(" when ").append(i).append(" then '").append(labels[i]).append('\'');
        }
        return ds.addField(expr.append(" else '' end").toString(), "date");
    }

    /** Replaces the investment type codes of the field investtype with their names. */
    public static DataSet parseInvestType(DataSet ds) {
        String expr = String.format("case investtype when 'fixed' then '%1$s' when 'notice' then '%2$s' "
                        + "when 'structured' then '%3$s' when 'largecd' then '%4$s' when 'wealth' then '%5$s' else '%6$s' end",
                ResManager.loadKDString("定期存款", "InvestReportDataHelper_0", TMC_TDA_REPORT),
                ResManager.loadKDString("通知存款", "InvestReportDataHelper_1", TMC_TDA_REPORT),
                ResManager.loadKDString("结构性存款", "InvestReportDataHelper_2", TMC_TDA_REPORT),
                ResManager.loadKDString("大额存单", "InvestReportDataHelper_3", TMC_TDA_REPORT),
                ResManager.loadKDString("理财产品", "InvestReportDataHelper_4", TMC_TDA_REPORT),
                ResManager.loadKDString("其他投资", "InvestReportDataHelper_5", TMC_TDA_REPORT));
        return ds.updateField("investtype", expr);
    }

    /** The position of the period label in the array, -1 when it is not there. */
    public static int getDateIndex(String date, String[] dateArray) {
        for (int i = 0; i < dateArray.length; i++) {
            if (dateArray[i].equals(date)) {
                return i;
            }
        }
        return -1;
    }
}
