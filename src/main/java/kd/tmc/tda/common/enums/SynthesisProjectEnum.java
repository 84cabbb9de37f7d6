/*
 * The projects of the synthesis analysis table, in display order. Amounts: FD, IDA, NA, EA (in the
 * base currency); rates in percent: PR, FC; ratios as fractions: ADR, IDR, IDER.
 */
package kd.tmc.tda.common.enums;

public enum SynthesisProjectEnum {
    FD("FD", "资金存量"),
    PR("PR", "资金收益率"),
    IDA("IDA", "有息负债"),
    FC("FC", "融资成本率"),
    NA("NA", "净资产"),
    EA("EA", "总资产"),
    ADR("ADR", "资产负债率"),
    IDR("IDR", "有息负债率"),
    IDER("IDER", "有息负债权益比");

    private final String value;
    private final String name;

    SynthesisProjectEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** The project with this value, or null for an unknown value. */
    public static SynthesisProjectEnum getEnumByValue(String value) {
        for (SynthesisProjectEnum project : values()) {
            if (project.value.equals(value)) {
                return project;
            }
        }
        return null;
    }

    /** The name of the project with this value; an unknown value is its own name. */
    public static String getName(String value) {
        SynthesisProjectEnum project = getEnumByValue(value);
        return project == null ? value : project.name;
    }
}
