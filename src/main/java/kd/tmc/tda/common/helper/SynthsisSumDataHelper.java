/*
 * The stored sums of the synthesis analysis (tda_synthesissumdata). For an org view, an org and the
 * month of the query date, one row per project holds the figures of the org and its subordinates on
 * the query date (current month) and on the last day of the month before (last month), split into
 * domestic and foreign where the project has the split, and the year's budget (tda_synthesisbudget).
 */
package kd.tmc.tda.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.enums.SynthesisProjectEnum;
import kd.tmc.tda.report.liquidity.helper.LiquidityIndicatorDetailHelper;

public class SynthsisSumDataHelper {
    private static final String ENTITY = "tda_synthesissumdata";

    private final DynamicObject orgView;
    private final DynamicObject org;
    /** the currency of the sums; the org view's base currency when null */
    private final DynamicObject currency;
    private final Date queryDate;

    public SynthsisSumDataHelper(DynamicObject orgView, DynamicObject org, DynamicObject currency, Date queryDate) {
        this.orgView = orgView;
        this.org = org;
        this.currency = currency;
        this.queryDate = queryDate;
    }

    /** The number as plain text, without exponent: 500.00 gives "500.00". */
    public static String BigDecimalToString(BigDecimal value) {
        return value == null ? null : value.toPlainString();
    }

    /**
     * Works out the sums of every project for the month of the query date and stores them under the
     * month's first day (bizdate), updating the rows already stored for the month. The change rate of
     * a ratio project is a fraction, that of the other projects in percent; relbudget is the current
     * total less the budget, zero without a budget.
     */
    public void refreshSumData() {
        Long orgViewId = orgView.getLong("id");
        Long currencyId = currency == null ? AmountTransHelper.getBaseCurrency(orgViewId) : currency.getLong("id");
        List<Long> orgIds = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgViewId,
                Collections.singletonList(org.getLong("id")), true);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(queryDate);
        int year = calendar.get(Calendar.YEAR);
        Date monthStart = DateUtils.getFirstDayOfMonth(queryDate);
        calendar.setTime(monthStart);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        Map<String, BigDecimal> curr = LiquidityIndicatorDetailHelper.getFigures(orgViewId, orgIds, queryDate, currencyId);
        Map<String, BigDecimal> last = LiquidityIndicatorDetailHelper.getFigures(orgViewId, orgIds, calendar.getTime(), currencyId);

        Map<String, BigDecimal> budgets = new HashMap<>();
        QFilter budgetFilter = new QFilter("org", "=", org.getPkValue()).and("budgetyear", "=", year);
        DataSet budgetDs = QueryServiceHelper.queryDataSet("SynthsisSumDataHelper.budget", "tda_synthesisbudget",
                "project, currency, amount", budgetFilter.toArray(), null);
        budgetDs = AmountTransHelper.tranDataSetRate(budgetDs, orgViewId, currencyId, "currency",
                Collections.singleton("amount"), queryDate);
        for (Row row : budgetDs) {
            budgets.merge(row.getString("project"), row.getBigDecimal("amount"), BigDecimal::add);
        }

        QFilter[] filters = {new QFilter("orgview", "=", orgViewId), new QFilter("org", "=", org.getPkValue()),
                new QFilter("currency", "=", currencyId), new QFilter("bizdate", "=", monthStart)};
        Map<String, DynamicObject> stored = new HashMap<>();
        for (DynamicObject sum : TmcDataServiceHelper.load(ENTITY, "project", filters, null)) {
            stored.put(sum.getString("project"), sum);
        }
        List<DynamicObject> sums = new ArrayList<>();
        for (SynthesisProjectEnum project : SynthesisProjectEnum.values()) {
            DynamicObject sum = stored.get(project.getValue());
            if (sum == null) {
                sum = TmcDataServiceHelper.newDynamicObject(ENTITY);
            }
            BigDecimal[] c = getValues(project, curr);
            BigDecimal[] l = getValues(project, last);
            sum.set("orgview", orgViewId);
            sum.set("org", org.getPkValue());
            sum.set("currency", currencyId);
            sum.set("bizdate", monthStart);
            sum.set("project", project.getValue());
            sum.set("sort", project.ordinal() + 1);
            sum.set("currmonthtotal", c[0]);
            sum.set("lastmonthtotal", l[0]);
            sum.set("currmonthdomestic", c[1]);
            sum.set("lastmonthdomestic", l[1]);
            sum.set("currmonthforeign", c[2]);
            sum.set("lastmonthforeign", l[2]);
            BigDecimal change = c[0].subtract(l[0]);
            BigDecimal rate = zero(LiquidityIndicatorDetailHelper.ratio(change, l[0]));
            boolean fraction = project == SynthesisProjectEnum.ADR || project == SynthesisProjectEnum.IDR
                    || project == SynthesisProjectEnum.IDER;
            sum.set("changeamt", change);
            sum.set("changerate", fraction ? rate : rate.multiply(Constants.ONE_HUNDRED));
            BigDecimal budget = budgets.get(project.getValue());
            sum.set("budget", zero(budget));
            sum.set("relbudget", budget == null ? BigDecimal.ZERO : c[0].subtract(budget));
            sums.add(sum);
        }
        SaveServiceHelper.save(sums.toArray(new DynamicObject[0]));
    }

    /** The total, domestic and foreign value of the project (the last two zero when it has no split). */
    private static BigDecimal[] getValues(SynthesisProjectEnum project, Map<String, BigDecimal> f) {
        BigDecimal assets = LiquidityIndicatorDetailHelper.figure(f, "totalassets");
        BigDecimal debt = LiquidityIndicatorDetailHelper.figure(f, "totaldebt");
        BigDecimal intDebt = LiquidityIndicatorDetailHelper.figure(f, "intdebt");
        switch (project) {
            case FD:
                return split(f, "fund", null);
            case PR:
                return split(f, "fundincome", "fund");
            case IDA:
                return split(f, "intdebt", null);
            case FC:
                return split(f, "intcost", "intdebt");
            case NA:
                return total(assets.subtract(debt));
            case EA:
                return total(assets);
            case ADR:
                return total(LiquidityIndicatorDetailHelper.ratio(debt, assets));
            case IDR:
                return total(LiquidityIndicatorDetailHelper.ratio(intDebt, debt));
            default:
                return total(LiquidityIndicatorDetailHelper.ratio(intDebt, assets.subtract(debt)));
        }
    }

    /** The figure in total, domestic (_d) and foreign (_f), each divided by the same of the divisor when one is named. */
    private static BigDecimal[] split(Map<String, BigDecimal> f, String key, String divisor) {
        String[] sides = {"", "_d", "_f"};
        BigDecimal[] values = new BigDecimal[3];
        for (int i = 0; i < 3; i++) {
            BigDecimal value = LiquidityIndicatorDetailHelper.figure(f, key + sides[i]);
            values[i] = divisor == null ? value
                    : zero(LiquidityIndicatorDetailHelper.ratio(value, LiquidityIndicatorDetailHelper.figure(f, divisor + sides[i])));
        }
        return values;
    }

    private static BigDecimal[] total(BigDecimal value) {
        return new BigDecimal[] {zero(value), BigDecimal.ZERO, BigDecimal.ZERO};
    }

    private static BigDecimal zero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
