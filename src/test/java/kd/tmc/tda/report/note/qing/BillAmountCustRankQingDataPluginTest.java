/*
 * Checks the customer and supplier note ranking plug-ins. The shared rows method opens G01 on
 * 2026-06-30, sets the term on the page and prints each row with Arrays.toString. The
 * discount-bank test reuses that method.
 */
package kd.tmc.tda.report.note.qing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.report.ReportView;
import kd.tmc.tda.report.ReportFixture;
import kd.tmc.tda.report.bankacct.qing.data.BankAcctReportsTest;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;

class BillAmountCustRankQingDataPluginTest {

    /** The Qing rows of the plug-in for G01 on 2026-06-30 with the term chosen on the page, as text. */
    static List<String> rows(AbstractDecisionAnlsQingDataPlugin plugin, String termType, String term, String unit) throws Exception {
        ReportView report = ReportFixture.open(plugin, "G01", "2026-06-30", unit);
        // Term type and term go into the page cache after open, so they override the default
        // period before the rows are read.
        report.getPageCache().put("termtype", termType);
        report.getPageCache().put("term", term);
        List<String> rows = new ArrayList<>();
        ReportFixture.rows(plugin).forEach(row -> rows.add(Arrays.toString(row)));
        return rows;
    }

    @Test
    void ranksCustomersByTheNotesReceivedInTheTerm() throws Exception {
        BankAcctReportsTest.load("");
        // the quarter to 06-30: 1301 (10 USD at 7) counts, 1304 (March), 1307 (2025) and type 1 (1308) do not
        assertEquals(Arrays.asList("[all, 全部, 客户甲, 140.00, 0]", "[all, 全部, 客户乙, 70.00, 0]",
                "[all, 全部, 客户丙, 280.00, 0]", "[5, 商业承兑, 客户乙, 70.00, 1]", "[5, 商业承兑, 客户甲, 40.00, 1]",
                "[20, 财司承兑, 客户丙, 80.00, 2]", "[6, 银行承兑, 客户甲, 100.00, 3]", "[6, 银行承兑, 客户丙, 200.00, 3]"),
                rows(new ReceiveBillAmountCustRankQingDataPlugin(), "quarter", "2026Q2", "1"));
    }

    @Test
    void ranksSuppliersByTheNotesIssuedToThemInTheYearInTheUnit() throws Exception {
        // With the unit set to 10000, amounts show in ten-thousands, which is why they appear as
        // 0.05 and 0.01.
        BankAcctReportsTest.load("");
        // notes paid since (1323) were still issued in the year
        assertEquals(Arrays.asList("[all, 全部, 供应商甲, 0.05, 0]", "[all, 全部, 供应商乙, 0.02, 0]",
                "[5, 商业承兑, 供应商乙, 0.01, 1]", "[6, 银行承兑, 供应商甲, 0.05, 3]", "[6, 银行承兑, 供应商乙, 0.01, 3]"),
                rows(new PayableBillAmountSupRankQingDataPlugin(), "year", "2026", "10000"));
    }
}
