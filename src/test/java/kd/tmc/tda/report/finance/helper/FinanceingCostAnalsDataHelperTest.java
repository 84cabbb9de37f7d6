/*
 * Calls FinanceingCostAnalsDataHelper.getMonthData directly with the org view, org and query date
 * taken from an analysis form that is opened once for the class, and checks single cells of the
 * data set it returns. Each test names a display type and the grouping fields. The chart path
 * passes no period and holds rows per month for each of the ALL, CurrentYear and CurrentMonth
 * params. The report path passes CurrentYear and groups by org.
 */
package kd.tmc.tda.report.finance.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.mvc.form.FormView;
import kd.tmc.tda.report.ReportFixture;
import runner.ReportRunner;

/** Financing cost per month over example/data/finance.sql (see FinanceQingPluginsTest), up to 2026-06-30. */
class FinanceingCostAnalsDataHelperTest {

    /**
     * This map is shared by all tests and filled once in load, so no test may change it.
     */
    private static final Map<String, Object> PARAMS = new HashMap<>();

    @BeforeAll
    static void load() throws Exception {
        ReportFixture.load(new String(Files.readAllBytes(Paths.get("example/data/finance.sql")), "UTF-8"));
        // Only the org view, org and query date of the opened form are handed to the helper.
        FormView form = ReportRunner.openAnalysisForm("V01", "G01", "CNY", "2026-06-30", "1");
        for (String key : new String[] {"orgview", "org", "querydate"}) {
            PARAMS.put(key, form.getModel().getValue(key));
        }
    }

    /**
     * Filters a copy so the shared data set is not consumed, and asserts that just one row
     * matches, with the where text as the failure message. Each field is printed at two decimals
     * rounded half up, or as null, separated by spaces.
     */
    private static String cells(DataSet ds, String where, String... fields) {
        DataSet found = ds.copy().filter(where);
        Row row = found.next();
        assertEquals(false, found.hasNext(), where);
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            BigDecimal value = row.getBigDecimal(field);
            text.append(value == null ? "null" : value.setScale(2, RoundingMode.HALF_UP).toPlainString()).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    void chartPathSlicesEachMonthAndPadsTheMissingTypes() {
        DataSet ds = FinanceingCostAnalsDataHelper.getMonthData(PARAMS, "financeingtype",
                new String[] {"bizdate", "month", "dateStr", "financetype"}, null);
        // June: G 100 at 4% and A 10 USD = 70 at 5%; A's loan started this year and this month
        assertEquals("170.00 750.00", cells(ds, "dateStr = '202606' and param = 'ALL' and financetype = 0", "repayamount", "repayrateamount"));
        // Only A's 70 started this year and this month, so G's 100 drops out of both the
        // CurrentYear and the CurrentMonth rows.
        assertEquals("70.00", cells(ds, "dateStr = '202606' and param = 'CurrentYear' and financetype = 0", "repayamount"));
        assertEquals("70.00", cells(ds, "dateStr = '202606' and param = 'CurrentMonth' and financetype = 0", "repayamount"));
        // A type with no loans in the month is still padded with a zero row.
        assertEquals("0.00", cells(ds, "dateStr = '202606' and param = 'CurrentMonth' and financetype = 1", "repayamount"));
        // April: G's loan of 500 is repaid only in May; the company loans of the group cancel
        assertEquals("600.00", cells(ds, "dateStr = '202604' and param = 'ALL' and financetype = 0", "repayamount"));
        assertEquals("0.00", cells(ds, "dateStr = '202604' and param = 'ALL' and financetype = 2", "repayamount"));
        // The padding gives financetype 1 a row for each of the twelve months even though it has
        // no data.
        assertEquals(12, ds.copy().filter("param = 'ALL' and financetype = 1").groupBy().count("n").finish().next().getInteger("n"));
    }

    @Test
    void chartPathAddsTheWeightedAverageOfTheBanksAndBucketsTheTerms() {
        DataSet banks = FinanceingCostAnalsDataHelper.getMonthData(PARAMS, "financeingbank",
                new String[] {"bizdate", "month", "dateStr", "bankcate", "bankcatename"}, null);
        // Bank category 99 is the weighted average row: (100 × 4 + 70 × 5) / 170 = 750 / 170 ≈
        // 4.41.
        assertEquals("170.00 4.41", cells(banks, "dateStr = '202606' and param = 'ALL' and bankcate = 99", "repayamount", "rate"));
        DataSet terms = FinanceingCostAnalsDataHelper.getMonthData(PARAMS, "financeingterm",
                new String[] {"bizdate", "month", "dateStr"}, null);
        // 6m, 3y and 5y; the 1y and 1y6m company loans cancel
        assertEquals("70.00 0.00 100.00 200.00 370.00", cells(terms, "dateStr = '202606' and param = 'ALL'", "insixmonthamount",
                "sixtotwelvemonthamount", "onetothreeyearamount", "threetofiveyearamount", "avasumamount"));
    }

    @Test
    void reportPathKeepsTheColumnOffsetApart() {
        DataSet ds = FinanceingCostAnalsDataHelper.getMonthData(PARAMS, "financeingcurrency",
                new String[] {"org", "dateStr"}, "CurrentYear");
        // A owes B 50 (CNY) since March: it stays in A's amount and cancels in the column offset
        assertEquals("50.00 -50.00 70.00 120.00", cells(ds, "org = 2 and dateStr = '202606'", "cnyamount", "cnyamountcoloffset",
                "usdamount", "avasumamount"));
        // G owes A 40 since April: cancelled in G's own row
        assertEquals("0.00 0.00", cells(ds, "org = 1 and dateStr = '202606'", "cnyamount", "cnyamountcoloffset"));
    }
}
