/*
 * Liquidity indicators of organisations. The figures of an org are summed over the org and its
 * subordinates: the statements of the accounting period (month) of the date (tda_finstatement), the
 * interest-bearing debts outstanding on the date (tda_intdebt) and the cash funds (tda_cashfunds),
 * each converted into one currency. The synthesis sums read the same figures.
 */
package kd.tmc.tda.report.liquidity.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class LiquidityIndicatorDetailHelper {

    /** The indicator fields of a row, in column order; the rates are in percent. */
    public static final String[] INDICATORS = {"assetsdebtrate", "intdebtrate", "quickratio", "flowratio",
            "intcoverratio", "duethreemonthamt", "fundduethreemthratio", "duethreemonthratio"};

    private static final String[] STATEMENT = {"totalassets", "totaldebt", "currentassets", "inventory",
            "currentdebt", "ebit", "interestexp"};

    private static final String ALGO_KEY = "tda-decisanls-algo-LiquidityIndicatorDetailHelper";

    /**
     * One row per org of the selected org's subtree (rowid, orgname and the indicators), each org rolled
     * up over its own subordinates, on the query date; amounts in the org view's base currency.
     */
    public static DataSet getDataSet(Map<String, Object> paramMap) {
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        Long baseCurrency = AmountTransHelper.getBaseCurrency(orgViewId);
        List<Long> orgIds = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgViewId, Collections.singletonList(orgId), true);
        Map<Long, String> names = new HashMap<>();
        DataSet orgs = QueryServiceHelper.queryDataSet(ALGO_KEY, "bos_org", "id, name", new QFilter("id", "in", orgIds).toArray(), null);
        for (Row org : orgs) {
            names.put(org.getLong("id"), org.getString("name"));
        }
        DataSetBuilder builder = Algo.create(ALGO_KEY).createDataSetBuilder(RowMetaFactory.createRowMeta(
                concat(new String[] {"rowid", "orgname"}, INDICATORS), types(DataType.LongType, DataType.StringType)));
        for (Long id : orgIds) {
            List<Long> subtree = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgViewId, Collections.singletonList(id), true);
            Object[] indicators = getIndicators(getFigures(orgViewId, subtree, queryDate, baseCurrency));
            builder.append(concat(new Object[] {id, names.get(id)}, indicators));
        }
        return builder.build();
    }

    /**
     * The figures of the orgs on the date in the currency: the statement fields summed over the rows of
     * the date's month, intdebt and intcost (amount times rate) of the debts outstanding, duethreemonthamt
     * of those due within three months after the date, fund (available and restricted) and fundincome
     * (fund times yield) of the cash funds; the debt and fund figures also split by the suffixes _d
     * (domestic) and _f (foreign). A figure without rows is zero.
     */
    public static Map<String, BigDecimal> getFigures(Long orgViewId, List<Long> orgIds, Date date, Long currencyId) {
        Map<String, BigDecimal> figures = new HashMap<>();
        QFilter filter = new QFilter("org", "in", orgIds).and("bizdate", ">=", DateUtils.getFirstDayOfMonth(date)).and("bizdate", "<=", date);
        DataSet statements = QueryServiceHelper.queryDataSet(ALGO_KEY, "tda_finstatement",
                "currency, " + String.join(", ", STATEMENT), filter.toArray(), null);
        statements = AmountTransHelper.tranDataSetRate(statements, orgViewId, currencyId, "currency",
                new HashSet<>(Arrays.asList(STATEMENT)), date);
        for (Row row : statements) {
            for (String field : STATEMENT) {
                add(figures, field, null, zero(row.getBigDecimal(field)));
            }
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, 3);
        filter = new QFilter("org", "in", orgIds).and("startdate", "<=", date).and("expiredate", ">", date);
        DataSet debts = QueryServiceHelper.queryDataSet(ALGO_KEY, "tda_intdebt", "currency, isdomestic, expiredate, amount, rate",
                filter.toArray(), null);
        debts = AmountTransHelper.tranDataSetRate(debts, orgViewId, currencyId, "currency", Collections.singleton("amount"), date);
        for (Row row : debts) {
            String side = "1".equals(row.getString("isdomestic")) ? "_d" : "_f";
            BigDecimal amount = zero(row.getBigDecimal("amount"));
            add(figures, "intdebt", side, amount);
            add(figures, "intcost", side, amount.multiply(zero(row.getBigDecimal("rate"))));
            if (!row.getDate("expiredate").after(calendar.getTime())) {
                add(figures, "duethreemonthamt", null, amount);
            }
        }
        DataSet funds = CashFundsDataHelper.getFundDataSet(ALGO_KEY, orgIds, date, null, true, false);
        funds = AmountTransHelper.tranDataSetRate(funds, orgViewId, currencyId, "currency",
                new HashSet<>(Arrays.asList("realvalibalance", "realrestrictedamt")), date);
        for (Row row : funds) {
            String side = "1".equals(row.getString("isdomestic")) ? "_d" : "_f";
            BigDecimal fund = zero(row.getBigDecimal("realvalibalance")).add(zero(row.getBigDecimal("realrestrictedamt")));
            add(figures, "fund", side, fund);
            add(figures, "fundincome", side, fund.multiply(zero(row.getBigDecimal("frate"))));
        }
        return figures;
    }

    /** The figure, zero when there is none. */
    public static BigDecimal figure(Map<String, BigDecimal> figures, String key) {
        return figures.getOrDefault(key, BigDecimal.ZERO);
    }

    /** a / b, null when b is zero. */
    public static BigDecimal ratio(BigDecimal a, BigDecimal b) {
        return b.signum() == 0 ? null : a.divide(b, 10, RoundingMode.HALF_UP);
    }

    /** The values of INDICATORS from the figures; a ratio whose divisor is zero is null. */
    static Object[] getIndicators(Map<String, BigDecimal> f) {
        BigDecimal due = figure(f, "duethreemonthamt");
        BigDecimal currentAssets = figure(f, "currentassets");
        return new Object[] {percent(figure(f, "totaldebt"), figure(f, "totalassets")),
                percent(figure(f, "intdebt"), figure(f, "totaldebt")),
                ratio(currentAssets.subtract(figure(f, "inventory")), figure(f, "currentdebt")),
                ratio(currentAssets, figure(f, "currentdebt")), ratio(figure(f, "ebit"), figure(f, "interestexp")),
                due, ratio(figure(f, "fund"), due), percent(due, figure(f, "intdebt"))};
    }

    /** The types of the leading fields followed by BigDecimal for each indicator. */
    static DataType[] types(DataType... leading) {
        DataType[] types = Arrays.copyOf(leading, leading.length + INDICATORS.length);
        Arrays.fill(types, leading.length, types.length, DataType.BigDecimalType);
        return types;
    }

    static <T> T[] concat(T[] head, T[] tail) {
        T[] all = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }

    private static BigDecimal percent(BigDecimal a, BigDecimal b) {
        BigDecimal ratio = ratio(a, b);
        return ratio == null ? null : ratio.multiply(BigDecimal.valueOf(100));
    }

    private static BigDecimal zero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static void add(Map<String, BigDecimal> figures, String key, String side, BigDecimal value) {
        figures.merge(key, value, BigDecimal::add);
        if (side != null) {
            figures.merge(key + side, value, BigDecimal::add);
        }
    }
}
