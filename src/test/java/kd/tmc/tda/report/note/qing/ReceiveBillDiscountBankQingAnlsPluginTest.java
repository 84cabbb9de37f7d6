/*
 * Checks the discount ranking by acceptor bank for the second quarter of 2026, after adding one
 * bank note that has no acceptor bank category.
 */
package kd.tmc.tda.report.note.qing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.tmc.tda.report.bankacct.qing.data.BankAcctReportsTest;

class ReceiveBillDiscountBankQingAnlsPluginTest {

    @Test
    void ranksDiscountsByAcceptorBankWithWeightedRatesAndFoldsUnnamedBanksIntoOther() throws Exception {
        // 1330: a bank note without the acceptor bank's category, discounted 90 days before maturity at 2.4
        BankAcctReportsTest.load("INSERT INTO tda_draftbill (id, company, rptype, billtype, currency, amount, registereddate, "
                + "expiredate, settledate, discountdate, discountrate, discountinterest) VALUES "
                + "(1330, 2, 'receivebill', '6', 1, 50, '2026-05-01', '2026-08-20', '2026-05-22', '2026-05-22', 2.4, 0.3);");
        // Each row is bank, amount, interest, rate, period key and rank. The other-banks row is
        // exactly note 1330: 50, interest 0.3 and rate 2.4.
        assertEquals(Arrays.asList("[中国银行, 300.00, 2.30, 2.00, quarter_2026Q2, 1]", "[工商银行, 200.00, 1.45, 1.50, quarter_2026Q2, 2]",
                "[其他银行, 50.00, 0.30, 2.40, quarter_2026Q2, 3]", "[财务公司, 80.00, 0.50, 1.80, quarter_2026Q2, 4]",
                "[商业票据, 40.00, 0.20, 3.00, quarter_2026Q2, 5]"),
                BillAmountCustRankQingDataPluginTest.rows(new ReceiveBillDiscountBankQingAnlsPlugin(), "quarter", "2026Q2", "1"));
    }
}
