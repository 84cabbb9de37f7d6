/*
 * Compares the credit detail list, row by row, with the fields printed in a fixed order, over the
 * settle sample data.
 */
package kd.tmc.tda.report.credit.data;

import static kd.tmc.tda.report.settle.SampleData.list;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.tmc.tda.report.settle.SampleData;

class CreditDetailDataListPluginTest {

    /**
     * The totals are in the report currency: CR-002's 60 left in USD at rate 7 is 420, so the sum
     * row has 1000 + 700 + 500 = 2200 in total, 300 + 280 = 580 used and 700 + 420 + 500 = 1620
     * available.
     */
    @Test
    void listsTheLimitsInForceInTheReportCurrencyOrderedByCreditorWithTotals() throws Throwable {
        SampleData.load("");
        // CR-003 ended in 2025; CR-002 is 100 USD at 7 and closed
        assertEquals(Arrays.asList(
                "1120 子公司A CR-001 finorg 中国银行 境内 circle 人民币 1 1000 300 700 700 信用、保证 0 0",
                "1121 子公司B CR-002 finorg 汇丰银行 境外 fix 美元 7 700 280 60 420 质押 1 0",
                "1123 集团 CR-004 org 中国银行 境内 fix 人民币 1 500 0 500 500  0 0",
                "null 集团-合计 null null null null null null null 2200 580 null 1620 null null 1"),
                list(new CreditDetailDataListPlugin(), "id", "orgname", "creditno", "banktype", "bankname", "isdomestic", "creditprop",
                        "currencyname", "rate", "totalamt", "useamt", "originalavaramt", "avaramt", "guartype", "close", "sumlevel"));
    }
}
