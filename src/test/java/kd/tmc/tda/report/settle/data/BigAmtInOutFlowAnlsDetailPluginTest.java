/*
 * Checks the big-amount flow detail list on the settlement sample data. It covers the default
 * threshold and source, a higher threshold, and the other source kind set in tda_bigamountset.
 */
package kd.tmc.tda.report.settle.data;

import static kd.tmc.tda.report.settle.SampleData.list;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.tmc.tda.report.settle.SampleData;

class BigAmtInOutFlowAnlsDetailPluginTest {
    /**
     * Fields are printed in this order. The last row is the total, with a null bill number, its
     * report amount sum, its count and sumlevel 1.
     */
    private static final String[] FIELDS = {"billno", "orgname", "secondorg", "region", "moneyflow", "tradeamt", "reportamount", "tradecnt", "sumlevel"};

    @Test
    void listsTheBigBankFlowsOfTheLastSixMonthsWithTheirTotal() throws Throwable {
        SampleData.load("");
        // T-003 (80) and T-006 (20 + 20) are below 100, T-005 older than six months, P-001 a pay bill
        assertEquals(Arrays.asList("T-002 子公司B 子公司B 境外 流入 50 350 1 0", "T-001 子公司A 子公司A 境内 流出 300 300 1 0",
                "T-004 子公司A 子公司A 境外 流出 500 500 1 0", "null 集团-合计 null null null null 1150 3 1"),
                list(new BigAmtInOutFlowAnlsDetailPlugin(), FIELDS));
    }

    @Test
    void theThresholdIsInTheSettingsCurrencyAndTheSourceKindIsTheConfiguredOne() throws Throwable {
        // 50 USD converts to 350 CNY, which reaches the 320 threshold. The total drops to 350 +
        // 500 = 850.
        SampleData.load("UPDATE tda_bigamountset SET amount = 320;");
        // 50 USD is 350 CNY and reaches 320; 300 CNY does not
        assertEquals(Arrays.asList("T-002 350", "T-004 500", "null 850"),
                list(new BigAmtInOutFlowAnlsDetailPlugin(), "billno", "reportamount"));

        // This reload starts from the sample data again, so the 320 threshold is gone. Getter way
        // '0' makes the pay bill the only detail.
        SampleData.load("UPDATE tda_bigamountset SET bigamountgetterway = '0';");
        assertEquals(Arrays.asList("P-001 1000", "null 1000"), list(new BigAmtInOutFlowAnlsDetailPlugin(), "billno", "reportamount"));
    }
}
