/*
 * The date ranges of the settlement flow reports: the query date, its month and its year, each with its
 * code, display name and sort index.
 */
package kd.tmc.tda.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum SettleDateRangeEnum {
    DAY("currday", new Text("今日", "SettleDateRangeEnum_0"), 1),
    MONTH("currmonth", new Text("本月", "SettleDateRangeEnum_1"), 2),
    YEAR("curryear", new Text("本年", "SettleDateRangeEnum_2"), 3);

    private final String number;
    private final Text text;
    private final int index;

    SettleDateRangeEnum(String number, Text text, int index) {
        this.number = number;
        this.text = text;
        this.index = index;
    }

    public String getNumber() {
        return number;
    }

    public Text getText() {
        return text;
    }

    public int getIndex() {
        return index;
    }

    /** A name that is localized when it is read. */
    public static final class Text {
        private final String description;
        private final String resourceId;

        Text(String description, String resourceId) {
            this.description = description;
            this.resourceId = resourceId;
        }

        public String loadKDString() {
            return ResManager.loadKDString(description, resourceId, "tmc-tda-report", new Object[0]);
        }
    }
}
