// Stand-in for the host platform's API: base data services of treasury apps (exchange rates from bd_exrate).
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;

public final class TmcBusinessBaseHelper {
    private TmcBusinessBaseHelper() {
    }

    /**
     * The rate that turns one unit of fromCurrency into toCurrency on the date: the latest rate effective
     * on or before it, else the inverse of the opposite rate, else the rate through a common currency; null
     * when the store has none. The stand-in keeps one rate table for every org and no cache, so it reads the
     * store each time.
     */
    public static BigDecimal getExchangeRateFromCache(Long fromCurrency, Long toCurrency, long orgId, Date date) {
        return AmountTransHelper.rateOn(fromCurrency, toCurrency, date);
    }
}
