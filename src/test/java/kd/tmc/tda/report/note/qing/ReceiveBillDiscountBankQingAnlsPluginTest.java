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
        // fields: name, amount, customtype, term, billtype, click, interest, molecule, denominator, avgrate
        assertEquals(Arrays.asList(
                "[中国银行, 300.0000000000, quarter, 2026Q2, 6, quarter_2026Q2, 2.3000000000, 83400.00000000000000000000, 41700.0000000000, 2.0000000000]",
                "[工商银行, 200.0000000000, quarter, 2026Q2, 6, quarter_2026Q2, 1.4500000000, 52200.00000000000000000000, 34800.0000000000, 1.5000000000]",
                "[其他银行, 50.0000000000, quarter, 2026Q2, 6, quarter_2026Q2, 0.3000000000, 10800.00000000000000000000, 4500.0000000000, 2.4000000000]",
                "[财务公司, 80.0000000000, quarter, 2026Q2, 20, quarter_2026Q2, 0.5000000000, 14832.00000000000000000000, 8240.0000000000, 1.8000000000]",
                "[商业票据, 40.0000000000, quarter, 2026Q2, 5, quarter_2026Q2, 0.2000000000, 7320.00000000000000000000, 2440.0000000000, 3.0000000000]"),
                BankAcctReportsTest.serve(new ReceiveBillDiscountBankQingAnlsPlugin(), "G01", "2026-06-30", "termtype", "quarter", "term", "2026Q2"));
    }
}
