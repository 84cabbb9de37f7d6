// Stand-in for the host platform's API: the guarantee ways, each with its code (value) and number.
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum GuaranteeWayEnum {
    CREDIT("credit", 1, "信用"),
    GUARANTEE("guarantee", 2, "保证"),
    MORTGAGE("mortgage", 3, "抵押"),
    PLEDGE("pledge", 4, "质押"),
    DEPOSIT("deposit", 5, "保证金");

    private final String value;
    private final int numberValue;
    private final String name;

    GuaranteeWayEnum(String value, int numberValue, String name) {
        this.value = value;
        this.numberValue = numberValue;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public int getNumberValue() {
        return numberValue;
    }

    /** The name of the way with this number; null for an unknown number. */
    public static String getName(int numberValue) {
        for (GuaranteeWayEnum way : values()) {
            if (way.numberValue == numberValue) {
                return ResManager.loadKDString(way.name, "GuaranteeWayEnum_" + way.ordinal(), "tmc-fbp-common");
            }
        }
        return null;
    }
}
