/*
 * Checks the big-flow detail plug-in, which repeats a flow once for every date range that contains
 * it. The test counts rows per range, then checks one row's columns.
 */
package kd.tmc.tda.report.settle.qing.data;

import static kd.tmc.tda.report.ReportFixture.decimal;
import static kd.tmc.tda.report.ReportFixture.open;
import static kd.tmc.tda.report.ReportFixture.rows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.tmc.tda.report.settle.SampleData;

class BigAmountFlowDetailPluginTest {

    @Test
    void listsEachBigFlowOnceForEveryDateRangeThatHoldsIt() throws Exception {
        SampleData.load("");
        BigAmountFlowDetailPlugin plugin = new BigAmountFlowDetailPlugin();
        open(plugin, "G01", "2026-06-30", "1");
        List<Object[]> rows = rows(plugin);
        Map<Object, Integer> perRange = new TreeMap<>();
        // Column 9 holds the range name. The TreeMap keeps the keys sorted, so the printed map has
        // a fixed order.
        rows.forEach(row -> perRange.merge(row[9], 1, Integer::sum));
        // T-001, T-002 on 06-30; T-004 on 03-10 (six months); T-005 on 2025-11-20 (a year)
        assertEquals("{近一年=4, 近一月=2, 近三月=2, 近六月=3}", perRange.toString());
        // The second row is B01's USD inflow: 50 in the original currency and 350 after
        // conversion.
        assertArrayEquals(new Object[] {"子公司B", "子公司B", "客户乙", "境外", "美元", decimal("50.00"), decimal("350.00")},
                java.util.Arrays.copyOf(rows.get(1), 7));
        assertEquals("流入", rows.get(1)[10]);
    }
}
