package kd.tmc.tda.report.synthesis.qing.data;

import static kd.tmc.tda.report.ReportFixture.open;
import static kd.tmc.tda.report.ReportFixture.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.StandInStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.tda.report.liquidity.qing.LiquidityIndicatorPluginsTest;

/** The synthesis table on the sample data: the month's sums are worked out once, stored, and read back. */
class SynthesisDiagramTableDataPluginTest {

    @Test
    void storesTheMonthsSumsOnceAndReadsThemBack() throws Exception {
        LiquidityIndicatorPluginsTest.load("");
        SynthesisDiagramTableDataPlugin plugin = new SynthesisDiagramTableDataPlugin();
        open(plugin, "G01", "2026-06-30", "1");
        List<String> rows = LiquidityIndicatorPluginsTest.lines(plugin);
        assertEquals(9, rows.size());
        // funds 220 (150 domestic, 70 foreign) against 999 on 05-31
        assertTrue(rows.get(0).startsWith("资金存量 220.00 999.00 150.00 999.00 70.00 0.00 -- -- -779.00 -77.98%"));
        assertTrue(rows.get(2).startsWith("有息负债 420.00 370.00 350.00 300.00 70.00 70.00 400.00 20.00 50.00 13.51%"));
        assertTrue(rows.get(6).startsWith("资产负债率 47.27% 50.00% -- -- -- -- 45.00% 2.27% -2.73% -5.45%"));
        assertEquals(9, QueryServiceHelper.query("tda_synthesissumdata", "id", new QFilter[0]).size());

        // stored sums are read as they are, in the chosen unit
        StandInStore.runScript("DELETE FROM tda_intdebt;");
        open(plugin, "G01", "2026-06-30", "10");
        assertTrue(LiquidityIndicatorPluginsTest.lines(plugin).get(2).startsWith("有息负债 42.00 37.00"));
    }

    @Test
    void aMonthWithoutStatementsShowsTheLastMonthWithAnAssetDebtRatio() throws Exception {
        LiquidityIndicatorPluginsTest.load("");
        SynthesisDiagramTableDataPlugin plugin = new SynthesisDiagramTableDataPlugin();
        open(plugin, "G01", "2026-06-30", "1");
        LiquidityIndicatorPluginsTest.lines(plugin);
        open(plugin, "G01", "2026-07-15", "1");
        List<String> rows = LiquidityIndicatorPluginsTest.lines(plugin);
        // July is stored too, with no asset-debt ratio, so June's rows are shown
        assertEquals(18, QueryServiceHelper.query("tda_synthesissumdata", "id", new QFilter[0]).size());
        assertTrue(rows.get(6).startsWith("资产负债率 47.27%"));
        // July is stored now, without a ratio: June's rows again, dated June
        open(plugin, "G01", "2026-07-15", "1");
        assertEquals(month("2026-06"), rows(plugin).get(6)[11]);
    }

    @Test
    void theDateColumnShowsTheMonthTheFiguresComeFrom() throws Exception {
        LiquidityIndicatorPluginsTest.load("INSERT INTO tda_finstatement (id, org, bizdate, currency, totalassets, totaldebt,"
                + " currentassets, inventory, currentdebt, ebit, interestexp) VALUES (1004, 1, '2026-07-15', 1, 1200, 300, 500, 100, 250, 80, 16);");
        SynthesisDiagramTableDataPlugin plugin = new SynthesisDiagramTableDataPlugin();
        open(plugin, "G01", "2026-06-30", "1");
        rows(plugin);
        // June is stored; July's sums are worked out, with the ratio of July's statement
        open(plugin, "G01", "2026-07-15", "1");
        List<Object[]> rows = rows(plugin);
        assertEquals("25.00%", rows.get(6)[1]);
        assertEquals(month("2026-07"), rows.get(6)[11]);
    }

    private static Date month(String yearMonth) throws Exception {
        return new SimpleDateFormat("yyyy-MM").parse(yearMonth);
    }
}
