// Stand-in for the host platform's API: base data services of treasury apps (exchange rates from bd_exrate).
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class TmcBusinessBaseHelper {
    private TmcBusinessBaseHelper() {
    }

    /**
     * The rate that turns one unit of fromCurrency into toCurrency on the date: the latest rate effective
     * on or before it, else the inverse of the opposite rate; null when the store has neither. The stand-in
     * keeps one rate table for every org and no cache, so it reads the store each time.
     */
    public static BigDecimal getExchangeRateFromCache(Long fromCurrency, Long toCurrency, long orgId, Date date) {
        if (fromCurrency.equals(toCurrency)) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = findRate(fromCurrency, toCurrency, date);
        if (rate != null) {
            return rate;
        }
        BigDecimal inverse = findRate(toCurrency, fromCurrency, date);
        return inverse == null || inverse.signum() == 0 ? null : BigDecimal.ONE.divide(inverse, 10, RoundingMode.HALF_UP);
    }

    private static BigDecimal findRate(Long source, Long target, Date date) {
        QFilter filter = new QFilter("sourcecurrency", "=", source).and("targetcurrency", "=", target)
                .and("effectdate", "<=", date);
        DataSet ds = QueryServiceHelper.queryDataSet("TmcBusinessBaseHelper.rate", "bd_exrate", "rate", filter.toArray(),
                "effectdate desc");
        return ds.hasNext() ? ds.next().getBigDecimal("rate") : null;
    }
}
