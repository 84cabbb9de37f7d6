// Stand-in for the host platform's API: the types of financial institutions.
package kd.tmc.fbp.common.enums;

public enum FinOrgTypeEnum {
    BANK("0", "银行"),
    CLEARINGHOUSE("1", "结算中心"),
    FINCOMP("3", "财务公司");

    private final String value;
    private final String name;

    FinOrgTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
