/*
 * The date ranges of the bank account change analysis, each ending with the query date: the query
 * date's month, the three and the six calendar months up to it, and its year.
 */
package kd.tmc.tda.common.enums;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.DateUtils;

public enum BankAcctDateRangeEnum {
    CURRENT_MONTH("currentmonth", 1),
    THREE_MONTH("threemonth", 3),
    SIX_MONTH("sixmonth", 6),
    CURRENT_YEAR("currentyear", 0);

    private final String value;
    /** Calendar months the range covers up to the query date's month; 0 for the whole year. */
    private final int months;

    BankAcctDateRangeEnum(String value, int months) {
        this.value = value;
        this.months = months;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        switch (this) {
            case CURRENT_MONTH:
                return ResManager.loadKDString("本月", "BankAcctDateRangeEnum_0", "tmc-tda-common", new Object[0]);
            case THREE_MONTH:
                return ResManager.loadKDString("近三个月", "BankAcctDateRangeEnum_1", "tmc-tda-common", new Object[0]);
            case SIX_MONTH:
                return ResManager.loadKDString("近六个月", "BankAcctDateRangeEnum_2", "tmc-tda-common", new Object[0]);
            default:
                return ResManager.loadKDString("本年", "BankAcctDateRangeEnum_3", "tmc-tda-common", new Object[0]);
        }
    }

    /** The first day of the range that ends with the query date. */
    public Date getStartDate(Date queryDate) {
        return months == 0 ? DateUtils.getFirstYearDate(queryDate) : DateUtils.getFirstDateOfAnyMonth(queryDate, 1 - months);
    }
}
