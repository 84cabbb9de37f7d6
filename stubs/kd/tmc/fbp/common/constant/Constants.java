// Stand-in for the host platform's API: common constants of treasury apps.
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public final class Constants {
    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    private Constants() {
    }
}
