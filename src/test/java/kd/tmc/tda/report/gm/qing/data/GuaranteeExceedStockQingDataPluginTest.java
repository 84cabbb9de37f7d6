/*
 * Opens the exceed-stock plugin for G01 on the guarantee sample and checks how each contract's
 * remaining duty splits into the within-share and over-share columns by the share ratio. Amounts
 * are printed at five decimals.
 */
package kd.tmc.tda.report.gm.qing.data;

import static kd.tmc.tda.report.ReportFixture.open;
import static kd.tmc.tda.report.gm.qing.data.GuaranteeByTermQingDataPluginTest.loadSample;
import static kd.tmc.tda.report.gm.qing.data.GuaranteeByTermQingDataPluginTest.strings;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.tmc.tda.report.gm.mobile.MobileGuaranteeExceedStockTotalDataPlugin;

/** The guarantee duty split by the share ratio, on the grid and in the mobile totals. */
class GuaranteeExceedStockQingDataPluginTest {

    @Test
    void splitsTheDutyByTheShareRatioOverTheFullGridAndTotalsItForMobile() throws Exception {
        loadSample("");
        GuaranteeExceedStockQingDataPlugin plugin = new GuaranteeExceedStockQingDataPlugin();
        open(plugin, "G01", "2026-06-30", "1");
        List<String> rows = strings(plugin);
        // GC-1 100 above 60% of 100; GC-2 guarantees a party outside the group; GC-3 50 within 30% of 200;
        // GC-4 40 at 100% of 40
        assertEquals(Arrays.asList(
                "[100.00000, 0.00000, 80.00000, 融资类, 超股比, finance,ensuretype, 80.00000, ensuretype, finance]",
                "[70.00000, 0.00000, 70.00000, 融资类, 超股比, finance,mortgagetype, 70.00000, mortgagetype, finance]",
                "[50.00000, 50.00000, 0.00000, 非融资类, 按股比, nofinance,mortgagetype, 50.00000, mortgagetype, nofinance]",
                "[40.00000, 25.00000, 0.00000, 非融资类, 按股比, nofinance,ensuretype, 25.00000, ensuretype, nofinance]"),
                rows.subList(0, 4));
        // The grid is padded to sixteen rows, and the four contract rows come first.
        assertEquals(16, rows.size());

        MobileGuaranteeExceedStockTotalDataPlugin mobile = new MobileGuaranteeExceedStockTotalDataPlugin();
        open(mobile, "G01", "2026-06-30", "1");
        // The mobile totals sum the grid: 50 + 25 = 75 within the share for non-finance, and 80 +
        // 70 = 150 over it for finance; the all row adds both classes.
        assertEquals(Arrays.asList("[75.00000, 150.00000, 全部, all]", "[0.00000, 150.00000, 融资类, finance]",
                "[75.00000, 0.00000, 非融资类, nofinance]"), strings(mobile));
    }
}
