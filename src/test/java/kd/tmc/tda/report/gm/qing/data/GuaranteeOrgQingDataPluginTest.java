/*
 * Opens the guarantor-org plugin and its diagrams for a chosen org on the guarantee sample and
 * compares printed rows of guarantor, class, type, finance duty, non-finance duty and their sum.
 * The diagrams replace the type with an all row per guarantor that comes before the per-class
 * rows. The drill test checks the class and type pairs that a click passes on to the exceed-stock
 * summary report.
 */
package kd.tmc.tda.report.gm.qing.data;

import static kd.tmc.tda.report.ReportFixture.open;
import static kd.tmc.tda.report.gm.qing.data.GuaranteeByTermQingDataPluginTest.loadSample;
import static kd.tmc.tda.report.gm.qing.data.GuaranteeByTermQingDataPluginTest.strings;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.report.gm.mobile.MobileGuaranteeOrgDiagramDataPlugin;

/** The guarantee duty per guarantor org, its diagrams and their drill. */
class GuaranteeOrgQingDataPluginTest {

    @Test
    void sumsTheDutyPerGuarantorOfTheChosenOrgsAndTheDiagramsAddAnAllRow() throws Exception {
        loadSample("");
        GuaranteeOrgQingDataPlugin plugin = new GuaranteeOrgQingDataPlugin();
        open(plugin, "G01", "2026-06-30", "1");
        assertEquals(Arrays.asList("[A, 融资类, mortgagetype, 70.00, 0.00, 70.00, finance]",
                "[B, 非融资类, ensuretype, 0.00, 25.00, 25.00, nofinance]", "[B, 非融资类, mortgagetype, 0.00, 50.00, 50.00, nofinance]",
                "[集团, 融资类, ensuretype, 80.00, 0.00, 80.00, finance]"), strings(plugin));
        // Reopening the same instance for A01 leaves only A's row, so the scope follows the org
        // given at each open.
        open(plugin, "A01", "2026-06-30", "1");
        assertEquals(Collections.singletonList("[A, 融资类, mortgagetype, 70.00, 0.00, 70.00, finance]"), strings(plugin));

        MobileGuaranteeOrgDiagramDataPlugin mobile = new MobileGuaranteeOrgDiagramDataPlugin();
        // At unit 10, A's 70 becomes 7.00, B's 25 + 50 becomes 7.50 and G's 80 becomes 8.00.
        open(mobile, "G01", "2026-06-30", "10");
        assertEquals(Arrays.asList("[A, 全部, 7.00, 0.00, 7.00, all]", "[B, 全部, 0.00, 7.50, 7.50, all]",
                "[集团, 全部, 8.00, 0.00, 8.00, all]", "[A, 融资类, 7.00, 0.00, 7.00, finance]",
                "[B, 非融资类, 0.00, 7.50, 7.50, nofinance]", "[集团, 融资类, 8.00, 0.00, 8.00, finance]"), strings(mobile));

        GuaranteeOrgDiagramDataPlugin diagram = new GuaranteeOrgDiagramDataPlugin();
        // The ensuretype cache entry keeps only B's 25 and G's 80; A's mortgage duty and B's 50
        // drop out.
        open(diagram, "G01", "2026-06-30", "1").getPageCache().put("ensuretype", "ensuretype");
        assertEquals(Arrays.asList("[B, 全部, 0.00, 25.00, 25.00, all]", "[集团, 全部, 80.00, 0.00, 80.00, all]",
                "[B, 非融资类, 0.00, 25.00, 25.00, nofinance]", "[集团, 融资类, 80.00, 0.00, 80.00, finance]"), strings(diagram));
    }

    @Test
    void drillPassesThePairsOfTheClickedClassAndTheChosenType() throws Exception {
        loadSample("");
        GuaranteeOrgDiagramDataPlugin diagram = new GuaranteeOrgDiagramDataPlugin();
        open(diagram, "G01", "2026-06-30", "1");
        ReportShowParameter param = new ReportShowParameter();
        // Clicking the finance class with the type set to all passes both type pairs of that
        // class, written as "class,type" the way the exceed-stock rows print them.
        diagram.updateShowParam(param, JSON.parseObject("{selectFilter:[{col:'isfinance',key:'finance'}]}"), null,
                Collections.singletonMap("ensuretype", "all"));
        assertEquals("tda_exceedstocksumrpt", param.getFormId());
        assertEquals(Arrays.asList("finance,ensuretype", "finance,mortgagetype"), param.getCustomParam("exceedstocktype"));
    }
}
