/*
 * Opens the guaranteed-party plugin and its mobile diagram for G01 on the guarantee sample and
 * compares printed rows. Each grid row holds the in-group duty, the outside duty and their sum,
 * for one class and type.
 */
package kd.tmc.tda.report.gm.qing.data;

import static kd.tmc.tda.report.ReportFixture.open;
import static kd.tmc.tda.report.gm.qing.data.GuaranteeByTermQingDataPluginTest.loadSample;
import static kd.tmc.tda.report.gm.qing.data.GuaranteeByTermQingDataPluginTest.strings;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.tmc.tda.report.gm.mobile.MobileGuaranteeContractGuaranteedDiagramPlugin;

/** The guarantee duty split by whether the guaranteed party is in the group, on the grid and the mobile diagram. */
class GuaranteeContractGuaranteedPluginTest {

    @Test
    void splitsTheDutyByWhetherTheGuaranteedPartyIsInTheGroup() throws Exception {
        loadSample("");
        GuaranteeContractGuaranteedPlugin plugin = new GuaranteeContractGuaranteedPlugin();
        open(plugin, "G01", "2026-06-30", "1");
        // only GC-2 guarantees a party outside the group
        assertEquals(Arrays.asList("[融资类, ensuretype, 80.00, 0.00, 80.00, finance]",
                "[融资类, mortgagetype, 0.00, 70.00, 70.00, finance]", "[非融资类, ensuretype, 25.00, 0.00, 25.00, nofinance]",
                "[非融资类, mortgagetype, 50.00, 0.00, 50.00, nofinance]"), strings(plugin));

        // At unit 10 the in-group figure is (80 + 25 + 50) / 10 = 15.50 and the outside one is 70
        // / 10 = 7.00; the all row comes before the finance and non-finance rows.
        MobileGuaranteeContractGuaranteedDiagramPlugin mobile = new MobileGuaranteeContractGuaranteedDiagramPlugin();
        open(mobile, "G01", "2026-06-30", "10");
        assertEquals(Arrays.asList("[15.50, 7.00, 全部, all]", "[8.00, 7.00, 融资类, finance]", "[7.50, 0.00, 非融资类, nofinance]"),
                strings(mobile));
    }
}
