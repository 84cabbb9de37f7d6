/*
 * The currency buckets of the cash, investment and financing charts: CNY, USD, HKD and all other
 * currencies, by currency number and display name.
 */
package kd.tmc.tda.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum CurrencyTypeEnum {
    CNY("CNY", "人民币", "CurrencyTypeEnum_0"),
    USD("USD", "美元", "CurrencyTypeEnum_1"),
    HKD("HKD", "港币", "CurrencyTypeEnum_2"),
    OTHER("OTHER", "其他", "CurrencyTypeEnum_3");

    private final String number;
    private final String name;
    private final String resKey;

    CurrencyTypeEnum(String number, String name, String resKey) {
        this.number = number;
        this.name = name;
        this.resKey = resKey;
    }

    /** The currency number (bd_currency.number) of the bucket; OTHER stands for every other one. */
    public String getNumber() {
        return number;
    }

    /** The localized display name. */
    public String getName() {
        return ResManager.loadKDString(name, resKey, "tmc-tda-common", new Object[0]);
    }
}
