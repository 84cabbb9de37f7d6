/*
 * Checks the settlement count chart, which gives inflow and outflow counts per area for the day,
 * month and year. It is run for the group and then for one subsidiary.
 */
package kd.tmc.tda.report.settle.qing.data;

import static kd.tmc.tda.report.ReportFixture.open;
import static kd.tmc.tda.report.ReportFixture.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.tmc.tda.report.settle.SampleData;

class SettleCountFlowQingDataPluginTest {

    @Test
    void countsInAndOutFlowsPerAreaForTheDayMonthAndYear() throws Exception {
        SampleData.load("");
        SettleCountFlowQingDataPlugin plugin = new SettleCountFlowQingDataPlugin();
        open(plugin, "G01", "2026-06-30", "1");
        // T-006 (both sides) counts nowhere, T-005 is last year's, P-001 no bank flow
        assertEquals(Arrays.asList("[0, 1, 境内, currday, domestic, domestic]", "[1, 0, 境外, currday, overseas, overseas]",
                "[1, 1, 境内, currmonth, domestic, domestic]", "[1, 0, 境外, currmonth, overseas, overseas]",
                "[1, 1, 境内, curryear, domestic, domestic]", "[1, 1, 境外, curryear, overseas, overseas]"),
                rows(plugin).stream().map(Arrays::toString).collect(Collectors.toList()));

        // Reopening the same plug-in for A01 leaves only A01's own flows. The overseas row appears
        // only for the year.
        open(plugin, "A01", "2026-06-30", "1");
        assertEquals(Arrays.asList("[0, 1, 境内, currday, domestic, domestic]", "[0, 1, 境内, currmonth, domestic, domestic]",
                "[0, 1, 境内, curryear, domestic, domestic]", "[0, 1, 境外, curryear, overseas, overseas]"),
                rows(plugin).stream().map(Arrays::toString).collect(Collectors.toList()));
    }
}
