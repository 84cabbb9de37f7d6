/*
 * Loads the guarantee sample, opens each term plugin for org G01 on a query date, and compares its
 * rows as printed arrays: amount, bucket label, bucket number and, on the grid plugins, the
 * guarantee type. The original-term plugin measures from the begin date to the end date, and the
 * residual-term plugin measures from the query date with an overdue bucket 0. The diagram variants
 * drop the type and divide by the unit. loadSample and strings are the static helpers that the
 * other guarantee tests in this package reuse.
 */
package kd.tmc.tda.report.gm.qing.data;

import static kd.tmc.tda.report.ReportFixture.open;
import static kd.tmc.tda.report.ReportFixture.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.report.qing.data.AbstractQingAnlsDataPlugin;
import kd.tmc.tda.report.ReportFixture;
import runner.ReportRunner;

/** The guarantees by original and residual term on example/data/guarantee.sql; its helpers serve the other guarantee tests. */
class GuaranteeByTermQingDataPluginTest {

    /**
     * Appends the extra SQL after the sample file, so a test can delete or add rows in the same
     * load; with no extra SQL the sample loads as it is.
     */
    static void loadSample(String more) throws Exception {
        ReportFixture.load(new String(Files.readAllBytes(Paths.get("example/data/guarantee.sql")), "UTF-8") + more);
    }

    /**
     * Prints each row with Arrays.toString, so the expected strings show the numbers at the scale
     * the plugin produced.
     */
    static List<String> strings(AbstractQingAnlsDataPlugin plugin) {
        return rows(plugin).stream().map(Arrays::toString).collect(Collectors.toList());
    }

    @Test
    void originalTermRunsFromBeginToEndAndPadsEveryBucketButOverdueAndUnknown() throws Exception {
        loadSample("");
        GuaranteeByOriginalTermQingDataPlugin plugin = new GuaranteeByOriginalTermQingDataPlugin();
        open(plugin, "G01", "2026-06-30", "1");
        // GC-1 100 less 20 released by the query date (not the 10 of 09-30); GC-2 10 USD at 7 over five years
        // to the day; GC-3 over 5 years; GC-4 has no end date, 40 less 15 released on the query date;
        // GC-5 is closed and GC-6 not yet begun
        assertEquals(Arrays.asList("[80.00, 1-3年(含), 2, ensuretype]", "[70.00, 3-5年(含), 3, mortgagetype]",
                "[50.00, 5年以上, 4, mortgagetype]", "[25.00, 未知期限, 5, ensuretype]", "[0.00, 1年以内(含), 1, mortgagetype]",
                "[0.00, 1年以内(含), 1, ensuretype]", "[0.00, 1-3年(含), 2, mortgagetype]", "[0.00, 3-5年(含), 3, ensuretype]",
                "[0.00, 5年以上, 4, ensuretype]"), strings(plugin));

        // At unit 10 every amount is divided by ten (80 to 8.00, 25 to 2.50). Grouping without the
        // type folds the zero padding into buckets that hold amounts, which leaves only 1年以内 at
        // zero.
        GuaranteeByOriginalTermDiagramDataPlugin diagram = new GuaranteeByOriginalTermDiagramDataPlugin();
        open(diagram, "G01", "2026-06-30", "10");
        assertEquals(Arrays.asList("[8.00, 1-3年(含), 2]", "[7.00, 3-5年(含), 3]", "[5.00, 5年以上, 4]", "[2.50, 未知期限, 5]",
                "[0.00, 1年以内(含), 1]"), strings(diagram));
    }

    @Test
    void residualTermRunsFromTheQueryDateWithOverdueAndTheDiagramMayKeepEnsureTypeOnly() throws Exception {
        loadSample("");
        GuaranteeByResidualTermQingDataPlugin plugin = new GuaranteeByResidualTermQingDataPlugin();
        open(plugin, "G01", "2026-06-30", "1");
        List<String> rows = strings(plugin);
        // GC-2 ends three years after the query date to the day; GC-3 ended on 06-01
        assertEquals(Arrays.asList("[80.00, 1年以内(含), 1, ensuretype]", "[70.00, 1-3年(含), 2, mortgagetype]",
                "[50.00, 已逾期, 0, mortgagetype]", "[25.00, 未知期限, 5, ensuretype]"), rows.subList(0, 4));
        // The residual grid pads buckets 0 to 4 for both types, which gives ten rows, and the
        // unknown-term ensure row makes eleven.
        assertEquals(11, rows.size());

        GuaranteeByResidualTermDiagramDataPlugin diagram = new GuaranteeByResidualTermDiagramDataPlugin();
        // The cache entry is put before the rows are read, so the diagram keeps ensure-type
        // contracts only: 80 and 25 remain, and every other residual bucket is padded with zero.
        open(diagram, "G01", "2026-06-30", "1").getPageCache().put("ensuretype", "ensuretype");
        assertEquals(Arrays.asList("[80.00, 1年以内(含), 1]", "[25.00, 未知期限, 5]", "[0.00, 已逾期, 0]", "[0.00, 1-3年(含), 2]",
                "[0.00, 3-5年(含), 3]", "[0.00, 5年以上, 4]"), strings(diagram));
    }

    @Test
    void withoutContractsEveryBucketIsZero() throws Exception {
        loadSample("DELETE FROM tda_gmcontract;");
        GuaranteeByOriginalTermQingDataPlugin plugin = new GuaranteeByOriginalTermQingDataPlugin();
        open(plugin, "G01", "2026-06-30", "1");
        List<String> rows = strings(plugin);
        // With no contracts only the padding remains: buckets 1 to 4 for each of the two types,
        // with no overdue or unknown rows.
        assertEquals(8, rows.size());
        assertTrue(rows.stream().allMatch(row -> row.startsWith("[0.00, ")));
    }

    @Test
    void linkageAndDrillPassTheTermTypeAndTheTypes() throws Exception {
        loadSample("");
        GuaranteeByResidualTermQingDataPlugin plugin = new GuaranteeByResidualTermQingDataPlugin();
        ReportView report = open(plugin, "G01", "2026-06-30", "1");
        assertEquals("剩余期限担保分析表", plugin.getLinkageInfo(ReportRunner.ANALYSIS_PAGE, "grid").get(0).getFormDisplayName());
        // Choosing mortgagetype sends client data whose JSON carries termType residual and the
        // chosen types, as a list, under ismortgagetype.
        plugin.fireLinkageInfo(Collections.singletonList("mortgagetype"), ReportRunner.ANALYSIS_PAGE, "tda_gmresidualtermrpt", "tda");
        String shown = String.valueOf(report.getClientReturnData().get(0));
        assertTrue(shown.contains("\"termType\":\"residual\"") && shown.contains("\"ismortgagetype\":[\"mortgagetype\"]"), shown);

        ReportShowParameter param = new ReportShowParameter();
        // A drill from the original-term plugin targets the original-term report and passes the
        // chosen type as a one-item list.
        new GuaranteeByOriginalTermQingDataPlugin().updateShowParam(param, new JSONObject(), null,
                Collections.singletonMap("ensuretype", "ensuretype"));
        assertEquals("tda_gmoriginaltermrpt", param.getFormId());
        assertEquals(Collections.singletonList("ensuretype"), param.getCustomParam("ismortgagetype"));
    }
}
