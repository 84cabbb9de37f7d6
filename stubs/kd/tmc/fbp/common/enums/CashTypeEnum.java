// Stand-in for the host platform's API: the fund types of cash (tda_cashfunds.fundtype).
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum CashTypeEnum {
    ACCOUNT(0, "活期存款", "CashTypeEnum_0"),
    NOTICE(1, "通知存款", "CashTypeEnum_1"),
    FIX(2, "定期存款", "CashTypeEnum_2"),
    STRUCT(3, "结构性存款", "CashTypeEnum_3"),
    HUGE(4, "大额存单", "CashTypeEnum_4"),
    FINANCE(5, "理财产品", "CashTypeEnum_5");

    private final Integer number;
    private final String text;
    private final String resKey;

    CashTypeEnum(Integer number, String text, String resKey) {
        this.number = number;
        this.text = text;
        this.resKey = resKey;
    }

    public Integer getNumber() {
        return number;
    }

    public String getText() {
        return ResManager.loadKDString(text, resKey, "tmc-fbp-common", new Object[0]);
    }

    /** The caption of the type's yield: its name followed by 收益率. */
    public String getProfitText() {
        return getText() + ResManager.loadKDString("收益率", "CashTypeEnum_6", "tmc-fbp-common", new Object[0]);
    }
}
