/*
 * Guarantee ways of a guarantee contract, as stored in its guaranteeway field: suretyship, deposit,
 * mortgage and pledge. Mortgage and pledge count as secured by collateral in the guarantee reports.
 */
package kd.tmc.tda.common.enums;

public enum GuaranteeWayEntityEnum {
    // 保证
    ENSURE("ensure"),
    // 保证金
    ENSUAMT("ensuamt"),
    // 抵押
    MORTGAGE("mortgage"),
    // 质押
    PLEDGE("pledge");

    private final String value;

    GuaranteeWayEntityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
