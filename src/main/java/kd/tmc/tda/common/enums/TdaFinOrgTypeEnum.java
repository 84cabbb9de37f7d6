/*
 * The financial institution categories that the decision analysis counts bank accounts under. The
 * first four carry the institution type code of the account (0 bank, 1 settlement centre, 3 finance
 * company, 4 third-party payment); every other type is counted as another institution.
 */
package kd.tmc.tda.common.enums;

public enum TdaFinOrgTypeEnum {
    BANK("0"),
    CLEARINGHOUSE("1"),
    FINCOMP("3"),
    TRDPARTPAY("4"),
    OTHERACCT("other");

    private final String value;

    TdaFinOrgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
