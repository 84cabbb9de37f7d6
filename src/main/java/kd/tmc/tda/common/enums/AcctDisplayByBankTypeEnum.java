/*
 * Which side of the bank distribution a report shows: the domestic or the overseas banks. The value
 * is the isdomestic flag of the funds on that side; it is passed to the bank distribution report as
 * its displayType.
 */
package kd.tmc.tda.common.enums;

public enum AcctDisplayByBankTypeEnum {
    DOMESTIC("1"),
    OVERSEAS("0");

    private final String value;

    AcctDisplayByBankTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
