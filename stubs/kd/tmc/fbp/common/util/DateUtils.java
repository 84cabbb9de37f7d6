// Stand-in for the host platform's API: date helpers.
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtils {
    private DateUtils() {
    }

    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The date at the start of its day, or at its last second when endOfDay is set. */
    public static Date getDataFormat(Date date, boolean endOfDay) {
        Calendar cal = startOfDay(date);
        if (endOfDay) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.SECOND, -1);
        }
        return cal.getTime();
    }

    /** The first day of the month months away from the date's month (0 is its own month, -1 the one before). */
    public static Date getFirstDateOfAnyMonth(Date date, int months) {
        Calendar cal = startOfDay(date);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, months);
        return cal.getTime();
    }

    public static Date getFirstDayOfMonth(Date date) {
        return getFirstDateOfAnyMonth(date, 0);
    }

    public static Date getLastDayOfMonth(Date date) {
        Calendar cal = startOfDay(getFirstDateOfAnyMonth(date, 1));
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return cal.getTime();
    }

    /** The last day of the date's month. */
    public static Date getMaxMonthDate(Date date) {
        return getLastDayOfMonth(date);
    }

    public static Date getFirstYearDate(Date date) {
        Calendar cal = startOfDay(date);
        cal.set(Calendar.DAY_OF_YEAR, 1);
        return cal.getTime();
    }

    /** The month of the date, 1 to 12. */
    public static int getMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.MONTH) + 1;
    }

    /** The date months later, counting a month as thirty days. */
    public static Date getAfterMonthAccordThirtyDays(Date date, int months) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, 30 * months);
        return cal.getTime();
    }

    private static Calendar startOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
}
