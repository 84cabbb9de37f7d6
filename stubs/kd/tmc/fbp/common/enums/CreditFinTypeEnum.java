// Stand-in for the host platform's API: the kinds of creditor of a credit limit.
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum CreditFinTypeEnum {
    FINORG("finorg", "金融机构"),
    ORG("org", "内部组织");

    private final String value;
    private final String name;

    CreditFinTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** The name of the kind with this value; null for an unknown value. */
    public static String getName(String value) {
        for (CreditFinTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return ResManager.loadKDString(type.name, "CreditFinTypeEnum_" + type.ordinal(), "tmc-fbp-common");
            }
        }
        return null;
    }
}
