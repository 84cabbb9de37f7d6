/*
 * The slices of the financing cost analysis: all financing outstanding at a month point, and the part of it
 * that started this year or this month. getName is the slice's display name (the paramname column).
 */
package kd.tmc.tda.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum FinanceStatisticTypeEnum {
    ALL("全部", "FinanceStatisticTypeEnum_0"),
    YEAR("本年", "FinanceStatisticTypeEnum_1"),
    MONTH("本月", "FinanceStatisticTypeEnum_2");

    private final String name;
    private final String resourceId;

    FinanceStatisticTypeEnum(String name, String resourceId) {
        this.name = name;
        this.resourceId = resourceId;
    }

    public String getName() {
        return ResManager.loadKDString(name, resourceId, "tmc-tda-common", new Object[0]);
    }
}
