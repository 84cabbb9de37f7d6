package kd.tmc.tda.report.finance.mobile;

import static kd.tmc.tda.report.ReportFixture.open;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.tmc.fbp.report.qing.data.AbstractQingAnlsDataPlugin;
import kd.tmc.tda.report.ReportFixture;
import kd.tmc.tda.report.finance.qing.data.FinDebtByRegionDataPlugin;
import kd.tmc.tda.report.finance.qing.data.FinanceFormDataPlugin;
import kd.tmc.tda.report.finance.qing.data.InterestDebtByInterestTypeDataPlugin;
import runner.ReportRunner;

/**
 * example/data/finance.sql on 2026-06-30: G bank 100 (fixed), A bank 10 USD = 70 (float, overseas), B bond 200
 * (float), A owes B 50 (float), G owes A 40 (fixed), B equity 80; G's bank loan of 500 was repaid in May.
 * With USD chosen (1 USD = 7 CNY) the figures are in USD.
 */
class FinanceQingPluginsTest {

    @BeforeEach
    void load() throws Exception {
        ReportFixture.load(new String(Files.readAllBytes(Paths.get("example/data/finance.sql")), "UTF-8"));
    }

    private static List<String> rows(AbstractQingAnlsDataPlugin plugin, String org) throws Exception {
        open(plugin, org, "2026-06-30", "1");
        return ReportFixture.rows(plugin).stream().map(Arrays::toString).collect(Collectors.toList());
    }

    @Test
    void debtByRegionOffsetsTheDebtsBetweenOrgsOfTheGroup() throws Exception {
        // 50 and 40 are owed inside G's scope and cancel; equity is left out
        assertEquals(Arrays.asList("[境内, 300.00, 1]", "[境外, 70.00, 99]"), rows(new FinDebtByRegionDataPlugin(), "G01"));
        FinDebtByRegionDataPlugin usd = new FinDebtByRegionDataPlugin();
        usd.setView(ReportRunner.openReport(ReportRunner.openAnalysisForm("V01", "G01", "USD", "2026-06-30", "1"), "usd"));
        assertEquals("[[境内, 42.86, 1], [境外, 10.00, 99]]", Arrays.deepToString(ReportFixture.rows(usd).toArray()));
        assertEquals(Arrays.asList("[境內外, 300.00, 70.00]"), rows(new MobileFinDebtByRegionDataPlugin(), "G01"));
        // under A alone the 50 owed to B is a debt of the scope
        assertEquals(Arrays.asList("[境內外, 50.00, 70.00]"), rows(new MobileFinDebtByRegionDataPlugin(), "A01"));
    }

    @Test
    void debtSumListRollsUpTheOrgsAndOffsetsEachDebtWhereItCancels() throws Exception {
        // G's 40 owed to A cancels in G's row; A's 50 owed to B stays in A's row and cancels in G's
        assertEquals(Arrays.asList("[集团, 370.00, 0.00, 80.00, 370.00]", "[子公司A, 70.00, 50.00, 0.00, 120.00]",
                "[子公司B, 200.00, 0.00, 80.00, 200.00]"), rows(new MobileFinDebtSumDataListPlugin(), "G01"));
        assertEquals(Arrays.asList("[子公司A, 70.00, 50.00, 0.00, 120.00]"), rows(new MobileFinDebtSumDataListPlugin(), "A01"));
        // the day before its repayment G still owes 500, and A's loan of June has not started; unit 10
        MobileFinDebtSumDataListPlugin plugin = new MobileFinDebtSumDataListPlugin();
        open(plugin, "G01", "2026-05-19", "10");
        assertEquals("[集团, 80.00, 0.00, 8.00, 80.00]", Arrays.toString(ReportFixture.rows(plugin).get(0)));
    }

    @Test
    void debtSumListCancelsADebtInsideASubtreeInTheSubtreesRow() throws Exception {
        // L under B owes B 100: B's row is the same with G or B selected
        ReportFixture.load(new String(Files.readAllBytes(Paths.get("example/data/finance.sql")), "UTF-8")
                + "INSERT INTO bos_org (id, number, name, simplename, basecurrency) VALUES (4, 'L01', '孙公司L', 'L', 1);"
                + "INSERT INTO bos_org_structure (id, view, org, parent) VALUES (14, 10, 4, 3);"
                + "INSERT INTO tda_findebt (id, org, financetype, sourcetype, isequity, currency, amount, startintdate, "
                + "term, loanrate, interesttype, region, creditortype, creditor) VALUES "
                + "(1017, 4, 2, 'loan', FALSE, 1, 100, '2026-03-15', '1y', 3.5, 'float', 1, 'org', 3);");
        assertEquals("[子公司B, 200.00, 0.00, 80.00, 200.00]", rows(new MobileFinDebtSumDataListPlugin(), "G01").get(2));
        assertEquals(Arrays.asList("[子公司B, 200.00, 0.00, 80.00, 200.00]", "[孙公司L, 0.00, 100.00, 0.00, 100.00]"),
                rows(new MobileFinDebtSumDataListPlugin(), "B01"));
        assertEquals("[集团, 370.00, 0.00, 80.00, 370.00]", rows(new MobileFinDebtSumDataListPlugin(), "G01").get(0));
    }

    @Test
    void financeFormSplitsDirectFromIndirectFinancing() throws Exception {
        assertEquals(Arrays.asList("[银行借款, 170.00, 0.00, 间接融资, 直接融资]", "[债券发行, 0.00, 200.00, 间接融资, 直接融资]",
                "[企业借款, 0.00, 0.00, 间接融资, 直接融资]", "[权益工具, 0.00, 80.00, 间接融资, 直接融资]"),
                rows(new FinanceFormDataPlugin(), "G01"));
        assertEquals(Arrays.asList("[170.00, 280.00, 间接融资, 直接融资]"), rows(new MobileFinanceFormDataPlugin(), "G01"));
        // without the finance-company flag company loans are other financing
        ReportFixture.load(new String(Files.readAllBytes(Paths.get("example/data/finance.sql")), "UTF-8")
                + "DELETE FROM tda_parameter;");
        assertEquals("[其他, 50.00, 0.00, 间接融资, 直接融资]", rows(new FinanceFormDataPlugin(), "A01").get(1));
    }

    @Test
    void interestTypesSplitFixedFromFloatingRates() throws Exception {
        assertEquals(Arrays.asList("[固定利率, 100.00, fixed]", "[浮动利率, 270.00, float]"),
                rows(new InterestDebtByInterestTypeDataPlugin(), "G01"));
        assertEquals(Arrays.asList("[100.00, 270.00, 固息和浮息规模]"), rows(new MobileInterestDebtByInterestTypeDataPlugin(), "G01"));
    }
}
