/*
 * Checks the available-cash sum on the sample data. The result is one row of total, available and
 * restricted amounts, summed over the org and its subordinates in the chosen currency and divided
 * by the amount unit, or a row of nulls when no funds exist.
 */
package kd.tmc.tda.report.cash.qing.data;

import static kd.tmc.tda.report.ReportFixture.decimal;
import static kd.tmc.tda.report.ReportFixture.open;
import static kd.tmc.tda.report.ReportFixture.rows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.tmc.tda.report.ReportFixture;

class CashBalanceAvailableSumQingAnlsPluginTest {

    @Test
    void sumsNonOffsetFundsOfTheOrgAndItsSubordinatesInTheChosenCurrency() throws Exception {
        ReportFixture.load("");
        CashBalanceAvailableSumQingAnlsPlugin plugin = new CashBalanceAvailableSumQingAnlsPlugin();
        open(plugin, "G01", "2026-06-30", "1");
        List<Object[]> rows = rows(plugin);
        // G-1 100 + 20 CNY, A-1 10 USD at 7, B-2 30 (its row of 06-29); B-1 is offset
        assertEquals(1, rows.size());
        // 220 = 120 of G-1 + 70 for A-1's 10 USD + 30 of B-2, split 200 available and 20
        // restricted; assertArrayEquals compares BigDecimal by equals, so the five-place scale
        // must match as well.
        assertArrayEquals(new Object[] {decimal("220.00000"), decimal("200.00000"), decimal("20.00000")}, rows.get(0));

        // Unit 10000 turns A01's 70 into 0.00700, and A01 has nothing restricted.
        open(plugin, "A01", "2026-06-30", "10000");
        assertArrayEquals(new Object[] {decimal("0.00700"), decimal("0.00700"), decimal("0.00000")}, rows(plugin).get(0));
    }

    @Test
    void endsWithoutErrorWhenThereAreNoFunds() throws Exception {
        ReportFixture.load("DELETE FROM tda_cashfunds;");
        CashBalanceAvailableSumQingAnlsPlugin plugin = new CashBalanceAvailableSumQingAnlsPlugin();
        open(plugin, "G01", "2026-06-30", "1");
        List<Object[]> rows = rows(plugin);
        assertEquals(1, rows.size());
        // An empty fund table still gives one row, filled with nulls rather than zeros.
        assertArrayEquals(new Object[] {null, null, null}, rows.get(0));
    }
}
