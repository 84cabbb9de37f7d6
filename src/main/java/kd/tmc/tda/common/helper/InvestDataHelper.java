/*
 * Investments of organisations (entity tda_investbill) for the investment reports: the balances held at
 * the query date, and for the period analysis each investment's average principal and expected profit in
 * every period (InvestCostDateHelper) it was held in. Amounts come converted into the given currency.
 */
package kd.tmc.tda.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.db.DB;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.tda.common.enums.DateRangeEnum;

public class InvestDataHelper {

    private static final String INVEST_SQL = "select i.org, o.name orgname, i.investtype, i.bankcate bankcateid, "
            + "b.name bankcatename, i.finorgtype, i.currency, c.number currencynumber, i.amount, i.expectrate, "
            + "i.expectrate frate, i.startdate, i.enddate, i.isoffset, o.basecurrency "
            + "from tda_investbill i left join bos_org o on o.id = i.org left join bd_currency c on c.id = i.currency "
            + "left join bd_bankcate b on b.id = i.bankcate "
            + "where i.org in (%s) and i.startdate <= ? and (i.enddate is null or i.enddate > ?)";

    private static final long DAY = 24L * 3600 * 1000;

    private InvestDataHelper() {
    }

    /**
     * The investments held at the query date, one row each: org, orgname, investtype, bankcateid,
     * bankcatename, finorgtype, currency, currencynumber, amount (the principal in the given currency),
     * frate (the expected yield in percent) and isoffset ('1' for an offset investment).
     */
    public static DataSet getInvestBalanceDataSet(String algoKey, List<Long> orgIds, Date queryDate, Long currency,
                                                  Long orgViewId) {
        DataSet ds = query(algoKey, orgIds, queryDate, queryDate);
        return toCurrency(ds, orgViewId, currency, Collections.singleton("amount"), queryDate);
    }

    /**
     * Without a period type, the balances of getInvestBalanceDataSet. With one (ALL for every type), a row
     * per investment and period it was held in, offset investments left out, with its customtype and
     * datetype, avgprinciple (the principal times the days held over the days of the period) and
     * expectprofit (the principal times the yield over the days held, on 365 days a year), in the given
     * currency.
     */
    public static DataSet getInvestDataSet(String algoKey, List<Long> orgIds, Date queryDate, Long currency,
                                           Long orgViewId, DateRangeEnum range) {
        if (range == null) {
            return getInvestBalanceDataSet(algoKey, orgIds, queryDate, currency, orgViewId);
        }
        List<Object[]> periods = InvestCostDateHelper.getPeriods(queryDate, range);
        Date firstDay = queryDate;
        for (Object[] period : periods) {
            firstDay = ((Date) period[3]).before(firstDay) ? (Date) period[3] : firstDay;
        }
        DataSet ds = query(algoKey, orgIds, queryDate, firstDay).filter("isoffset = '0'");
        RowMeta meta = ds.getRowMeta();
        List<String> names = new ArrayList<>(Arrays.asList(meta.getFieldNames()));
        List<DataType> types = new ArrayList<>(Arrays.asList(meta.getDataTypes()));
        names.addAll(Arrays.asList("customtype", "datetype", "avgprinciple", "expectprofit"));
        types.addAll(Arrays.asList(DataType.StringType, DataType.IntegerType, DataType.BigDecimalType,
                DataType.BigDecimalType));
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(
                RowMetaFactory.createRowMeta(names.toArray(new String[0]), types.toArray(new DataType[0])));
        int width = meta.getFieldCount();
        while (ds.hasNext()) {
            Row row = ds.next();
            BigDecimal amount = row.getBigDecimal("amount");
            BigDecimal rate = row.getBigDecimal("expectrate");
            for (Object[] period : periods) {
                Date start = (Date) period[3];
                Date end = (Date) period[4];
                Date heldFrom = row.getDate("startdate").after(start) ? row.getDate("startdate") : start;
                // an investment ending on a day is no longer held on that day
                Date enddate = row.getDate("enddate");
                Date heldTo = enddate != null && !enddate.after(end) ? new Date(enddate.getTime() - DAY) : end;
                long held = days(heldFrom, heldTo);
                if (held <= 0 || amount == null) {
                    continue;
                }
                Object[] values = new Object[names.size()];
                for (int i = 0; i < width; i++) {
                    values[i] = row.get(i);
                }
                values[width] = period[0];
                values[width + 1] = period[1];
                values[width + 2] = amount.multiply(BigDecimal.valueOf(held))
                        .divide(BigDecimal.valueOf(days(start, end)), 10, RoundingMode.HALF_UP);
                values[width + 3] = rate == null ? BigDecimal.ZERO : amount.multiply(rate).multiply(BigDecimal.valueOf(held))
                        .divide(BigDecimal.valueOf(36500), 10, RoundingMode.HALF_UP);
                builder.append(values);
            }
        }
        return toCurrency(builder.build(), orgViewId, currency,
                new HashSet<>(Arrays.asList("amount", "avgprinciple", "expectprofit")), queryDate);
    }

    /** The amounts converted into the currency, or into each org's own base currency when none is given. */
    private static DataSet toCurrency(DataSet ds, Long orgViewId, Long currency, Set<String> fields, Date date) {
        if (currency != null) {
            return AmountTransHelper.tranDataSetRate(ds, orgViewId, currency, "currency", fields, date);
        }
        DataSet result = ds.copy().filter("basecurrency is null");
        for (Row row : ds.copy().select("basecurrency").distinct().filter("basecurrency is not null")) {
            Long baseCurrency = row.getLong("basecurrency");
            DataSet part = ds.copy().filter("basecurrency = base", Collections.singletonMap("base", baseCurrency));
            result = result.union(AmountTransHelper.tranDataSetRate(part, orgViewId, baseCurrency, "currency", fields, date));
        }
        return result;
    }

    /** The days from one day to another, both counted. */
    private static long days(Date from, Date to) {
        return Math.round((to.getTime() - from.getTime()) / (double) DAY) + 1;
    }

    /** The investments of the orgs started on or before the query date and not ended on or before the day. */
    private static DataSet query(String algoKey, List<Long> orgIds, Date queryDate, Date day) {
        Object[] params = new Object[orgIds.size() + 2];
        System.arraycopy(orgIds.toArray(), 0, params, 0, orgIds.size());
        params[orgIds.size()] = new java.sql.Date(queryDate.getTime());
        params[orgIds.size() + 1] = new java.sql.Date(day.getTime());
        String marks = orgIds.isEmpty() ? "null" : String.join(",", Collections.nCopies(orgIds.size(), "?"));
        return DB.queryDataSet(algoKey, DBRouteConst.TMC, String.format(INVEST_SQL, marks), params);
    }
}
