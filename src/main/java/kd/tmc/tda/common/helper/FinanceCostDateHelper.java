/*
 * Periods of the cost and yield analyses, worked out from the query date.
 */
package kd.tmc.tda.common.helper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FinanceCostDateHelper {

    /**
     * The labels of the periods ending on the query date, "yyyy-MM-dd~yyyy-MM-dd", in the order of their index
     * (datetype): 0 this month, 1 the last three months, 2 the last six months, 3 this year. The last three and
     * six months start on the first day of the month two and five months back.
     */
    public static String[] parseNewDateType(Date queryDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String end = "~" + format.format(queryDate);
        int[] monthsBack = {0, 2, 5};
        String[] labels = new String[4];
        Calendar cal = Calendar.getInstance();
        for (int i = 0; i < monthsBack.length; i++) {
            cal.setTime(queryDate);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.MONTH, -monthsBack[i]);
            labels[i] = format.format(cal.getTime()) + end;
        }
        cal.setTime(queryDate);
        cal.set(Calendar.DAY_OF_YEAR, 1);
        labels[3] = format.format(cal.getTime()) + end;
        return labels;
    }
}
