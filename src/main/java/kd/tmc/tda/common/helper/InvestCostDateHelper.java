/*
 * Periods of the investment analysis. From the query date it derives the months, quarters and years
 * that end at it (DateRangeEnum), numbers them across all types (datetype, in the order of
 * getDateArray) and filters period rows by the period type and period chosen on a page.
 */
package kd.tmc.tda.common.helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.DateRangeEnum;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class InvestCostDateHelper {

    private InvestCostDateHelper() {
    }

    /**
     * The rows of the chosen period type (customtype) and period (date label). With isDefault a missing
     * choice falls back to the month type and the period holding the query date of filterParam; without
     * it a missing choice leaves that part unfiltered.
     */
    public static DataSet getAfterFilterDataSet(DataSet ds, String customType, boolean isDefault, String date,
                                                Map<String, Object> filterParam) {
        if (EmptyUtil.isEmpty(customType) && isDefault) {
            customType = DateRangeEnum.MONTH.getValue();
        }
        if (EmptyUtil.isEmpty(date) && isDefault) {
            Date queryDate = DecisionAnlsHelper.getQueryDate(filterParam);
            for (Object[] period : getPeriods(queryDate, DateRangeEnum.ALL)) {
                // the last period of a type is the one holding the query date
                if (period[0].equals(customType)) {
                    date = (String) period[2];
                }
            }
        }
        Map<String, Object> params = new HashMap<>(2);
        List<String> conditions = new ArrayList<>(2);
        if (EmptyUtil.isNotEmpty(customType)) {
            conditions.add("customtype = chosentype");
            params.put("chosentype", customType);
        }
        if (EmptyUtil.isNotEmpty(date)) {
            conditions.add("date = chosendate");
            params.put("chosendate", date);
        }
        return conditions.isEmpty() ? ds : ds.filter(String.join(" and ", conditions), params);
    }

    /** The labels of all periods of the query date, indexed by datetype. */
    public static String[] getDateArray(Date queryDate) {
        List<Object[]> periods = getPeriods(queryDate, DateRangeEnum.ALL);
        String[] labels = new String[periods.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = (String) periods.get(i)[2];
        }
        return labels;
    }

    /**
     * The periods of the type (every type for ALL), each {customtype, datetype, label, first day, last day},
     * the last day being the query date in the period that holds it. Within a type they run oldest first.
     */
    static List<Object[]> getPeriods(Date queryDate, DateRangeEnum range) {
        List<Object[]> periods = new ArrayList<>();
        int index = 0;
        for (DateRangeEnum type : new DateRangeEnum[] {DateRangeEnum.MONTH, DateRangeEnum.QUARTER, DateRangeEnum.YEAR}) {
            List<Object[]> ofType = new ArrayList<>(type.getCount());
            Calendar start = Calendar.getInstance();
            start.setTime(DateUtils.getFirstDayOfMonth(queryDate));
            int months = type == DateRangeEnum.MONTH ? 1 : (type == DateRangeEnum.QUARTER ? 3 : 12);
            if (type == DateRangeEnum.QUARTER) {
                start.set(Calendar.MONTH, start.get(Calendar.MONTH) / 3 * 3);
            } else if (type == DateRangeEnum.YEAR) {
                start.set(Calendar.MONTH, Calendar.JANUARY);
            }
            Date end = queryDate;
            for (int i = 0; i < type.getCount(); i++) {
                int year = start.get(Calendar.YEAR);
                int month = start.get(Calendar.MONTH);
                String label = type == DateRangeEnum.MONTH ? String.format("%d-%02d", year, month + 1)
                        : (type == DateRangeEnum.QUARTER ? year + "Q" + (month / 3 + 1) : String.valueOf(year));
                ofType.add(new Object[] {type.getValue(), 0, label, start.getTime(), end});
                Calendar previousEnd = (Calendar) start.clone();
                previousEnd.add(Calendar.DAY_OF_MONTH, -1);
                end = previousEnd.getTime();
                start.add(Calendar.MONTH, -months);
            }
            Collections.reverse(ofType);
            for (Object[] period : ofType) {
                period[1] = index++;
                if (range == DateRangeEnum.ALL || range == type) {
                    periods.add(period);
                }
            }
        }
        return periods;
    }
}
