/*
 * Checks the investment chart plug-ins against the invest sample data, which is reloaded before
 * each test with one extra update. Each test opens a plug-in for an org, a query date and an
 * amount unit. It then compares the rows, read either through the fixture's rows or through serve,
 * which drives the data-service entry directly. Amounts over a period are weighted by days held,
 * as the worked comments show. A test that calls ReportFixture.load itself replaces the data set
 * up in load for the rest of that test.
 */
package kd.tmc.tda.report.invest.qing.data;

import static kd.tmc.tda.report.ReportFixture.assertTextColumn;
import static kd.tmc.tda.report.ReportFixture.decimal;
import static kd.tmc.tda.report.ReportFixture.open;
import static kd.tmc.tda.report.ReportFixture.rows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.mvc.report.ReportView;
import kd.tmc.tda.report.ReportFixture;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;

/**
 * The investment charts on example/data/invest.sql, query date 2026-06-30 (June has 30 days), B01 keeping its
 * books in USD: amounts are in CNY, the chosen currency.
 */
class InvestQingPluginsTest {

    /**
     * Runs before every test, so each test starts from the same sample rows and the same
     * base-currency change.
     */
    @BeforeEach
    void load() throws Exception {
        // The UPDATE is appended after the script so that it runs on the org row the script has
        // just inserted; without it, org 3 would keep the currency the script gives it.
        ReportFixture.load(new String(Files.readAllBytes(Paths.get("example/data/invest.sql")), "UTF-8")
                + "UPDATE bos_org SET basecurrency = 2 WHERE id = 3;");
    }

    /** Rows of the data-service entry (the way a dashboard calls), each as "field=value" of the fields. */
    private static List<String> serve(AbstractDecisionAnlsQingDataPlugin plugin, Map<String, Object> paramMap,
                                      String... fields) throws Exception {
        // Opening the report fills the parent form's model. The five keys copied below overwrite
        // anything the caller put under the same names. Other keys, such as customtype and date,
        // reach the plug-in untouched.
        ReportView report = open(plugin, "G01", "2026-06-30", "1");
        for (String key : new String[] {"orgview", "org", "currency", "querydate", "amountunit"}) {
            paramMap.put(key, report.getParentView().getModel().getValue(key));
        }
        // The base currency passed to the data entry is always 1, whatever org is chosen.
        paramMap.put("basecurrency", 1L);
        DataSet ds = plugin.data(paramMap, null, 1L);
        List<String> rows = new ArrayList<>();
        for (Row row : ds) {
            StringBuilder line = new StringBuilder();
            for (String field : fields) {
                Object value = row.get(field);
                // Decimals are rounded HALF_UP to two places, so a rate of 1.953 prints as 1.95.
                // Other values are appended through toString, and the trailing space is trimmed
                // when the line is stored.
                line.append(value instanceof java.math.BigDecimal ? ((java.math.BigDecimal) value).setScale(2, java.math.RoundingMode.HALF_UP) : value).append(' ');
            }
            rows.add(line.toString().trim());
        }
        return rows;
    }

    /**
     * Each expected row reads bankname, amount, profit, profitrate and click; for BOC, (2000 +
     * 540) / 1300 = 1.953 gives the 1.95 rate.
     */
    @Test
    void amountPerBankInTheMonthOfTheQueryDateWithTheOtherInstitutionsByType() throws Exception {
        // BOC: INV-1 1000 all June, INV-7 600 until 06-16 (15 days) = 300; the offset INV-5 is left out.
        // ICBC: 100 USD at 7 from 06-16 = 350. Rate of BOC (1000*2 + 300*1.8) / 1300.
        assertEquals(List.of("中国银行 1300.00 2.09 1.95 month_5", "工商银行 350.00 0.86 3.00 month_5",
                        "财务公司 500.00 1.64 4.00 month_5", "结算中心 200.00 0.25 1.50 month_5", "其他金融机构 400.00 1.64 5.00 month_5"),
                serve(new InvestAmtBankQingAnlsPlugin(), new HashMap<>(), "bankname", "amount", "profit", "profitrate", "click"));
    }

    @Test
    void periodChosenOnThePageAndBanksBeyondTheTopTen() throws Exception {
        StringBuilder sql = new StringBuilder();
        for (int i = 1; i <= 11; i++) {
            // Bank ids 1101 to 1111 are used for both the category and its bill. The bill amount
            // is 31 times the bank's index, held from 10-01 to 11-01.
            sql.append(String.format("INSERT INTO bd_bankcate VALUES (%d, 'B%d', 'Bank%d');", 1100 + i, i, i));
            sql.append(String.format("INSERT INTO tda_investbill VALUES (%d, 2, 'X', 'fixed', %d, '0', 1, %d, 1, '2025-10-01', '2025-11-01', '0');",
                    1100 + i, 1100 + i, i * 31));
        }
        // This reload replaces the data from the BeforeEach method, so the base-currency update is
        // not applied in this test.
        ReportFixture.load(new String(Files.readAllBytes(Paths.get("example/data/invest.sql")), "UTF-8") + sql);
        // The map is copied into a HashMap because serve puts keys into it, and a Map.of map is
        // immutable.
        Map<String, Object> chosen = new HashMap<>(Map.of("customtype", "quarter", "date", "2025Q4"));
        // 2025Q4 has 92 days: each BankN holds 31*N for 31 days, INV-7 600 all, INV-3 500 from 12-01 (31 days).
        // Bank1 and Bank2, the smallest of the twelve banks with BOC, are merged into "other banks".
        List<String> rows = serve(new InvestAmtBankQingAnlsPlugin(), chosen, "bankname", "amount", "profit", "date", "click");
        // Bank11 holds 341 for 31 of 92 days, so 341 * 31 / 92 = 114.90. Bank1 and Bank2 give
        // 10.45 + 20.89, which makes the 31.34 of the merged row.
        assertEquals(12, rows.size());
        assertEquals(List.of("中国银行 600.00 2.72 2025Q4 quarter_7", "Bank11 114.90 0.29 2025Q4 quarter_7"), rows.subList(0, 2));
        assertEquals(List.of("其他银行 31.34 0.08 2025Q4 quarter_7", "财务公司 168.48 1.70 2025Q4 quarter_7"), rows.subList(10, 12));
    }

    /**
     * The diagram plug-ins show the rate as text with a percent sign, while amount and profit stay
     * decimals.
     */
    @Test
    void diagramsShowTheRateAsPercentTextAndOrgsByAmount() throws Exception {
        InvestAmtBankDiagramPlugin bank = new InvestAmtBankDiagramPlugin();
        open(bank, "G01", "2026-06-30", "1");
        assertEquals("1.95%", rows(bank).get(0)[3]);
        assertTextColumn(bank, 3);
        InvestAmtByTypeDiagramPlugin type = new InvestAmtByTypeDiagramPlugin();
        open(type, "G01", "2026-06-30", "1");
        // Only the first four columns are compared; the period columns of the type chart are left
        // out.
        assertArrayEquals(new Object[] {"定期存款", decimal("1300.00"), decimal("2.09"), "1.95%"}, java.util.Arrays.copyOf(rows(type).get(0), 4));
        assertTextColumn(type, 3);
        InvestAmtOrgDiagramPlugin org = new InvestAmtOrgDiagramPlugin();
        open(org, "G01", "2026-06-30", "1");
        List<Object[]> rows = rows(org);
        assertEquals("子公司B", rows.get(1)[0]);
        assertEquals("3.29%", rows.get(1)[3]);
        assertTextColumn(org, 3);
    }

    @Test
    void amountProfitAndRatePerTypeAndPerOrganisation() throws Exception {
        InvestAmtByTypeQingDataPlugin byType = new InvestAmtByTypeQingDataPlugin();
        open(byType, "G01", "2026-06-30", "1");
        // After the name, amount, profit and rate, each row carries the period type, the period
        // label, a number, and the type and number joined by an underscore.
        assertArrayEquals(new Object[] {"定期存款", decimal("1300.00"), decimal("2.09"), decimal("1.95"), "month", "2026-06", 5, "month_5"},
                rows(byType).get(0));
        InvestAmtOrgQingAnlsPlugin byOrg = new InvestAmtOrgQingAnlsPlugin();
        ReportView report = open(byOrg, "G01", "2026-06-30", "1");
        // The period type is put in the page cache after open and before the rows are read, so the
        // year is used instead of the month of the query date.
        report.getPageCache().put("customtype", "year");
        // 2026 up to 06-30 is 181 days; B01: INV-3 500 all of them, INV-4 200 from 03-01 (122 days)
        List<Object[]> rows = rows(byOrg);
        // With the figures above, 500 + 200 * 122 / 181 = 500 + 134.81 = 634.81.
        assertArrayEquals(new Object[] {"子公司B", decimal("634.81"), decimal("10.92"), decimal("3.47"), "year", "2026", 12, "year_12"},
                rows.get(2));
    }

    @Test
    void balancesAtTheQueryDateByTypeBankTotalCurrencyAndOrg() throws Exception {
        InvestBalanceByTypeQingDataPlugin byType = new InvestBalanceByTypeQingDataPlugin();
        open(byType, "G01", "2026-06-30", "1");
        List<Object[]> rows = rows(byType);
        // INV-7 ended on 06-16; the offset large deposit stays as a zero row
        assertArrayEquals(new Object[] {decimal("1000.00"), decimal("2.00"), "定期存款"}, rows.get(0));
        // Row 5 is the offset large deposit, kept with zero amount and rate rather than dropped.
        assertArrayEquals(new Object[] {decimal("0.00"), decimal("0.00"), "大额存单"}, rows.get(5));

        // ICBC shows 700, the full 100 USD at 7, because a balance is read on the query date. The
        // day-weighted amount in the June chart was only 350.
        assertEquals(List.of("中国银行 1300.00", "工商银行 700.00", "财务公司 500.00", "结算中心 200.00", "其他金融机构 400.00"),
                serve(new InvestBankBalanceQingAnlsPlugin(), new HashMap<>(), "bankname", "amount"));

        InvestByBalanceDataPlugin total = new InvestByBalanceDataPlugin();
        // The amount unit of 100 divides the balance: 2700 / 100 = 27.00.
        open(total, "G01", "2026-06-15", "100");
        // on 06-15 INV-2 has not started and INV-7 is still held: 1000 + 600 + 500 + 200 + 400, in hundreds
        assertArrayEquals(new Object[] {decimal("27.00")}, rows(total).get(0));

        InvestCurrencyBalanceQingAnlsPlugin byCurrency = new InvestCurrencyBalanceQingAnlsPlugin();
        open(byCurrency, "A01", "2026-06-30", "1");
        List<Object[]> currencies = rows(byCurrency);
        assertEquals(4, currencies.size());
        // For A01 the USD row comes first, with 700.00 and 1 after the currency name.
        assertArrayEquals(new Object[] {decimal("700.00"), "美元", 1}, currencies.get(0));
        assertEquals("港币", currencies.get(2)[1]);

        InvestOrgBalanceDiagramPlugin byOrg = new InvestOrgBalanceDiagramPlugin();
        open(byOrg, "G01", "2026-06-30", "1");
        List<Object[]> orgs = rows(byOrg);
        assertArrayEquals(new Object[] {"集团", decimal("1400.00"), "2.86%"}, orgs.get(0));
        assertArrayEquals(new Object[] {"子公司B", decimal("700.00"), "3.29%"}, orgs.get(2));
        assertTextColumn(byOrg, 2);
    }

    @Test
    void withoutInvestmentsTheChartsStayEmptyOrShowZeroBuckets() throws Exception {
        // With no rows loaded, the type chart gives nothing, while the currency chart still
        // returns its four fixed buckets with zero amounts.
        ReportFixture.load("");
        InvestAmtByTypeQingDataPlugin byType = new InvestAmtByTypeQingDataPlugin();
        open(byType, "G01", "2026-06-30", "1");
        assertEquals(0, rows(byType).size());
        InvestCurrencyBalanceQingAnlsPlugin byCurrency = new InvestCurrencyBalanceQingAnlsPlugin();
        open(byCurrency, "G01", "2026-06-30", "1");
        List<Object[]> rows = rows(byCurrency);
        assertEquals(4, rows.size());
        assertArrayEquals(new Object[] {decimal("0.00"), "其他", 3}, rows.get(3));
    }
}
