/*
 * Term buckets of the guarantee reports. A contract's term (from its begin date for the original
 * term, from the query date for the residual term, up to its end date) falls into the first bucket
 * whose upper bound in months it does not pass; OVERDUE takes contracts ended before the query date
 * and UNKNOWN those without the dates. The index orders the buckets in the charts.
 */
package kd.tmc.tda.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum GuaranteeTermEnum {
    OVERDUE(0, 0, new Text("已逾期", "GuaranteeTermEnum_0")),
    WITHIN_ONE_YEAR(1, 12, new Text("1年以内(含)", "GuaranteeTermEnum_1")),
    ONE_TO_THREE_YEARS(2, 36, new Text("1-3年(含)", "GuaranteeTermEnum_2")),
    THREE_TO_FIVE_YEARS(3, 60, new Text("3-5年(含)", "GuaranteeTermEnum_3")),
    OVER_FIVE_YEARS(4, Integer.MAX_VALUE, new Text("5年以上", "GuaranteeTermEnum_4")),
    UNKNOWN(5, 0, new Text("未知期限", "GuaranteeTermEnum_5"));

    private final int index;
    private final int maxMonths;
    private final Text text;

    GuaranteeTermEnum(int index, int maxMonths, Text text) {
        this.index = index;
        this.maxMonths = maxMonths;
        this.text = text;
    }

    public int getIndex() {
        return index;
    }

    /** The longest term of the bucket in months, inclusive. */
    public int getMaxMonths() {
        return maxMonths;
    }

    public Text getText() {
        return text;
    }

    /** The bucket's display text, loaded in the current language when asked for. */
    public static final class Text {
        private final String text;
        private final String resourceId;

        Text(String text, String resourceId) {
            this.text = text;
            this.resourceId = resourceId;
        }

        public String loadKDString() {
            return ResManager.loadKDString(text, resourceId, "tmc-tda-common");
        }
    }
}
