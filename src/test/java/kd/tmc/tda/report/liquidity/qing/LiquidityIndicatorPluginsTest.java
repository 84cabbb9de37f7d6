/*
 * Checks the liquidity indicator list, detail list and detail chart plug-ins on the liquidity
 * sample data. load and lines are public and static because the synthesis table test reuses them.
 * lines turns each row into one string, with decimals rounded to two places and null cells printed
 * as "null".
 */
package kd.tmc.tda.report.liquidity.qing;

import static kd.tmc.tda.report.ReportFixture.open;
import static kd.tmc.tda.report.ReportFixture.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.report.ReportView;
import kd.tmc.fbp.report.qing.data.AbstractQingAnlsDataPlugin;
import kd.tmc.tda.report.ReportFixture;
import runner.ReportRunner;

/** The liquidity indicator list, detail and chart on the sample data: G01 (CNY) over A01 (USD at 7) and B01, statements of May and June. */
public class LiquidityIndicatorPluginsTest {

    /**
     * The extra SQL runs after the sample script, so its inserts and updates act on the rows the
     * script created.
     */
    public static void load(String sql) throws Exception {
        ReportFixture.load(Files.readString(Path.of("example/data/liquidity_synthesis_arap.sql")) + sql);
    }

    public static List<String> lines(AbstractQingAnlsDataPlugin plugin) {
        List<String> lines = new ArrayList<>();
        rows(plugin).forEach(row -> {
            List<String> cells = new ArrayList<>();
            for (Object cell : row) {
                // String.valueOf turns a null cell into the text "null", which the expected detail
                // rows rely on.
                cells.add(cell instanceof java.math.BigDecimal ? ((java.math.BigDecimal) cell).setScale(2, java.math.RoundingMode.HALF_UP).toString() : String.valueOf(cell));
            }
            lines.add(String.join(" ", cells));
        });
        return lines;
    }

    @Test
    void seriesOfPeriodsWithStatementsUpToTheLatestStatementDate() throws Exception {
        load("");
        LiquidityIndicatorQingDataListPlugin plugin = new LiquidityIndicatorQingDataListPlugin();
        open(plugin, "G01", "2026-06-30", "1");
        // June: debt 1040 of assets 2200, debts 420 of which 250 due by September, funds 220
        assertEquals(List.of("2026-05 50.00 74.00 1.50 2.00 6.00 200.00 5.00 54.05 60 40",
                "2026-06 47.27 40.38 1.82 2.27 5.52 250.00 0.88 59.52 60 40"), lines(plugin));
        // the June statements are dated 06-30, so a query of 06-20 reads May's on 05-31
        open(plugin, "G01", "2026-06-20", "10");
        // Only May's row remains. The amount unit of 10 turns 200 into 20.00, while the ratios are
        // unchanged.
        assertEquals(List.of("2026-05 50.00 74.00 1.50 2.00 6.00 20.00 5.00 54.05 60 40"), lines(plugin));
    }

    @Test
    void detailRowsOfTheOrgAndItsSecondLevelOrgs() throws Exception {
        // Org D, id 1060, is placed under org 2 in view 10, which gives a second-level org with no
        // statements.
        load("INSERT INTO bos_org (id, number, name, basecurrency) VALUES (1060, 'D01', 'D', 1);"
                + "INSERT INTO bos_org_structure (id, view, org, parent) VALUES (1061, 10, 1060, 2);");
        LiquidityIndicatorDetailQingDataListPlugin list = new LiquidityIndicatorDetailQingDataListPlugin();
        open(list, "G01", "2026-06-30", "1");
        assertEquals(List.of("集团 47.27 40.38 1.82 2.27 5.52 250.00 0.88 59.52",
                "子公司A 40.00 25.00 2.00 2.50 7.00 0.00 null 0.00",
                "子公司B 33.33 50.00 2.40 3.00 5.00 50.00 0.60 100.00"), lines(list));
        open(list, "A01", "2026-06-30", "1");
        assertEquals(2, lines(list).size());
        // the chart drops D without data and shows the amount in the chosen currency (CNY 250 at 1/7)
        LiquidityIndicatorDetailDiagramDataPlugin chart = new LiquidityIndicatorDetailDiagramDataPlugin();
        open(chart, "A01", "2026-06-30", "1");
        assertEquals(List.of("子公司A 40.00 25.00 7.00 2.00 2.50 0.00 0.00 null"), lines(chart));
        // A new chart plug-in is bound to a report opened with USD as the currency. The group's
        // amount of 250 becomes 250 / 7 = 35.71, and its column order differs from the list.
        ReportView report = ReportRunner.openReport(ReportRunner.openAnalysisForm("V01", "G01", "USD", "2026-06-30", "1"), "chart");
        chart = new LiquidityIndicatorDetailDiagramDataPlugin();
        chart.setView(report);
        assertEquals("集团 47.27 40.38 5.52 1.82 2.27 35.71 59.52 0.88", lines(chart).get(0));
    }
}
