package kd.tmc.tda.report.cash.qing.data;

import static java.util.Arrays.asList;
import static kd.tmc.tda.report.ReportFixture.open;
import static kd.tmc.tda.report.ReportFixture.rows;
import static kd.tmc.tda.report.cash.qing.data.CashFixture.text;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.tmc.fbp.report.qing.data.AbstractQingAnlsDataPlugin;

/** The cash charts per currency, fund type and domestic or foreign side: the Qing run on the cash sample data. */
class CashQingAnlsPluginsTest {

    private static String[] rowsOf(AbstractQingAnlsDataPlugin plugin, String org, String date) throws Exception {
        open(plugin, org, date, "1");
        return text(rows(plugin)).toArray(new String[0]);
    }

    @Test
    void bucketsCurrenciesAndWeighsTheYieldOfInterestBearingFundsOnly() throws Exception {
        CashFixture.load("");
        String labels = ",可用资金,受限资金,平均收益率";
        // yield (70*1.5 + 300*2 + 90*3 + 210*4 + 80*1) / 750; demand deposits (fund type 0) left out
        assertEquals(asList("人民币,1160,1130,30,0,2.5267" + labels, "美元,70,70,0,1,2.5267" + labels,
                "港币,90,90,0,2,2.5267" + labels, "其他,80,80,0,3,2.5267" + labels),
                asList(rowsOf(new CashBalanceAvailableQingAnlsPlugin(), "G01", "2026-06-30")));
        // the home page takes the root org of the first view, not the page's org
        assertEquals(asList("2.5267"), asList(rowsOf(new CashBalanceAvailableDiagramHomeQingAnlsPlugin(), "A01", "2026-06-30")));
        assertEquals(asList("人民币,0,0,0,0,0" + labels, "美元,0,0,0,1,0" + labels, "港币,0,0,0,2,0" + labels,
                "其他,0,0,0,3,0" + labels), asList(rowsOf(new CashBalanceAvailableQingAnlsPlugin(), "G01", "2025-01-01")));
    }

    @Test
    void pivotsBalanceAndWeightedRatePerFundTypeAndAddsTheAbsentType() throws Exception {
        CashFixture.load("");
        // type 0: 120 and 30 at 0.35, 500 at 0 -> 52.5 / 650; its rate column is forced to 0 and shown as --
        assertEquals(asList("活期存款,0,650,0.08,--,650,0,0,0,0,0,0,0,0,0,0,0,0",
                "通知存款,1,80,1,1.00%,0,0,80,1,0,0,0,0,0,0,0,0,1", "定期存款,2,370,1.91,1.91%,0,0,0,0,370,1.91,0,0,0,0,0,0,2",
                "大额存单,4,90,3,3.00%,0,0,0,0,0,0,0,0,90,3,0,0,4", "理财产品,5,210,4,4.00%,0,0,0,0,0,0,0,0,0,0,210,4,5",
                "结构性存款,3,0,0,0.00%,0,0,0,0,0,0,0,0,0,0,0,0,3"),
                asList(rowsOf(new CashCateQingAnlsPlugin(), "G01", "2026-06-30")));
    }

    @Test
    void splitsCashPerCurrencyIntoDomesticAndForeign() throws Exception {
        CashFixture.load("");
        // the EUR fund has no isdomestic_fund flag and counts as domestic; the offset fund is left out
        assertEquals(asList("1,1160,境内资金", "2,70,境外资金", "1000,90,境外资金", "1001,80,境内资金"),
                asList(rowsOf(new CashDomesticAndForeignQingAnlsPlugin(), "G01", "2026-06-30")));
        assertEquals(asList("1,530,境内资金", "0,0,境外资金"),
                asList(rowsOf(new CashDomesticAndForeignQingAnlsPlugin(), "B01", "2026-06-30")));
    }
}
