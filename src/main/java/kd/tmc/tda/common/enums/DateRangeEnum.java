/*
 * The period types of the investment analysis: the months, quarters and years that end at the query
 * date. ALL stands for every one of them at once.
 */
package kd.tmc.tda.common.enums;

public enum DateRangeEnum {
    MONTH("month", 6),
    QUARTER("quarter", 4),
    YEAR("year", 3),
    ALL("all", 0);

    private final String value;
    /** How many periods of this type, the query date's own and those before it, are analysed. */
    private final int count;

    DateRangeEnum(String value, int count) {
        this.value = value;
        this.count = count;
    }

    /** The customtype value of the rows of this period type. */
    public String getValue() {
        return value;
    }

    public int getCount() {
        return count;
    }
}
