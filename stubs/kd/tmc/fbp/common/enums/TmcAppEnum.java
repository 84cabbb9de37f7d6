// Stand-in for the host platform's API: the treasury applications.
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    TDA("tda");

    private final String value;

    TmcAppEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
