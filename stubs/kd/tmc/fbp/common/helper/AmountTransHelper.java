// Stand-in for the host platform's API: amount conversion with the stored exchange rates (bd_exrate) and the amount unit.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class AmountTransHelper {
    private AmountTransHelper() {
    }

    /** Divides the numeric amount values by the amount unit of the parameters ("10000" shows amounts in ten thousands). */
    public static DataSet dealRowOtherValue(DataSet ds, Map<String, Object> paramMap, Set<String> amountFields) {
        Object unitValue = paramMap.get("amountunit");
        if (ds == null || unitValue == null || new BigDecimal(unitValue.toString()).compareTo(BigDecimal.ONE) == 0) {
            return ds;
        }
        BigDecimal unit = new BigDecimal(unitValue.toString());
        RowMeta meta = ds.getRowMeta();
        String[] names = meta.getFieldNames();
        DataSetBuilder builder = Algo.create("AmountTransHelper.dealRowOtherValue").createDataSetBuilder(meta);
        while (ds.hasNext()) {
            Row row = ds.next();
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(i);
                if (amountFields.contains(names[i]) && values[i] instanceof Number) {
                    values[i] = new BigDecimal(values[i].toString()).divide(unit, 10, RoundingMode.HALF_UP);
                }
            }
            builder.append(values);
        }
        return builder.build();
    }

    /**
     * Converts the amount fields of each row from the currency in currencyField into targetCurrency, with
     * the rate of {@link #rateOn}. The stand-in keeps one rate table, whatever the org view.
     */
    public static DataSet tranDataSetRate(DataSet ds, Long orgViewId, Long targetCurrency, String currencyField,
                                          Set<String> amountFields, Date date) {
        return convert(ds, new HashMap<>(), targetCurrency, currencyField, amountFields, date);
    }

    /** The base currency of the org view: that of its root org; null for an empty view. */
    public static Long getBaseCurrency(Long orgViewId) {
        String rootId = TmcOrgDataHelper.getOrgRootId(orgViewId);
        if (rootId == null) {
            return null;
        }
        DataSet ds = QueryServiceHelper.queryDataSet("AmountTransHelper.baseCurrency", "bos_org", "basecurrency",
                new QFilter("id", "=", Long.valueOf(rootId)).toArray(), null);
        return ds.hasNext() ? ds.next().getLong("basecurrency") : null;
    }

    /**
     * Like {@link #tranDataSetRate(DataSet, Long, Long, String, Set, Date)}, with the rates of the currencies
     * in the first field of currencyDs loaded before the rows are converted (a currency not in it is looked
     * up when a row needs it).
     */
    public static DataSet tranDataSetRate(DataSet ds, DataSet currencyDs, Long orgViewId, Long targetCurrency,
                                          String currencyField, Set<String> amountFields, Date date) {
        Map<Long, BigDecimal> rates = new HashMap<>();
        for (Row currency : currencyDs) {
            if (currency.get(0) != null) {
                Long id = Long.valueOf(currency.get(0).toString());
                rates.put(id, getRate(id, targetCurrency, date));
            }
        }
        return convert(ds, rates, targetCurrency, currencyField, amountFields, date);
    }

    /** Multiplies the amount fields of each row by the rate of its currency, taken from rates or looked up. */
    private static DataSet convert(DataSet ds, Map<Long, BigDecimal> rates, Long targetCurrency, String currencyField,
                                   Set<String> amountFields, Date date) {
        RowMeta meta = ds.getRowMeta();
        String[] names = meta.getFieldNames();
        DataSetBuilder builder = Algo.create("AmountTransHelper.tranDataSetRate").createDataSetBuilder(meta);
        for (Row row : ds) {
            Long currency = row.getLong(currencyField);
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(i);
                if (amountFields.contains(names[i]) && values[i] != null && currency != null) {
                    BigDecimal rate = rates.computeIfAbsent(currency, c -> getRate(c, targetCurrency, date));
                    values[i] = new BigDecimal(values[i].toString()).multiply(rate);
                }
            }
            builder.append(values);
        }
        return builder.build();
    }

    private static BigDecimal getRate(Long source, Long target, Date date) {
        BigDecimal rate = rateOn(source, target, date);
        if (rate == null) {
            throw new KDBizException("No exchange rate from currency " + source + " to " + target + " on " + date);
        }
        return rate;
    }

    /**
     * The rate of findRateOrInverse; without one, the product of the rates through a currency that both are
     * quoted against (from source to it, then from it to target, each in effect on the date); null when none.
     */
    static BigDecimal rateOn(Long source, Long target, Date date) {
        BigDecimal rate = findRateOrInverse(source, target, date);
        if (rate != null) {
            return rate;
        }
        DataSet pairs = QueryServiceHelper.queryDataSet("AmountTransHelper.pairs", "bd_exrate",
                "sourcecurrency, targetcurrency", new QFilter("effectdate", "<=", date).toArray(), "id");
        for (Row pair : pairs) {
            Long from = pair.getLong("sourcecurrency");
            Long to = pair.getLong("targetcurrency");
            Long via = source.equals(from) ? to : source.equals(to) ? from : null;
            BigDecimal second = via == null || via.equals(target) ? null : findRateOrInverse(via, target, date);
            if (second != null) {
                return findRateOrInverse(source, via, date).multiply(second);
            }
        }
        return null;
    }

    /** 1 for the same currency, else the latest rate effective on the date, else the inverse of the opposite one; null when none. */
    private static BigDecimal findRateOrInverse(Long source, Long target, Date date) {
        if (source.equals(target)) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = findRate(source, target, date);
        if (rate != null) {
            return rate;
        }
        BigDecimal inverse = findRate(target, source, date);
        return inverse == null || inverse.signum() == 0 ? null : BigDecimal.ONE.divide(inverse, 10, RoundingMode.HALF_UP);
    }

    private static BigDecimal findRate(Long source, Long target, Date date) {
        QFilter filter = new QFilter("sourcecurrency", "=", source).and(new QFilter("targetcurrency", "=", target))
                .and(new QFilter("effectdate", "<=", date));
        DataSet ds = QueryServiceHelper.queryDataSet("AmountTransHelper.rate", "bd_exrate", "rate", filter.toArray(),
                "effectdate desc");
        return ds.hasNext() ? ds.next().getBigDecimal("rate") : null;
    }
}
