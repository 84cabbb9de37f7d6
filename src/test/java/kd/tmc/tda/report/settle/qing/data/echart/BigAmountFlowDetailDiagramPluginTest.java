package kd.tmc.tda.report.settle.qing.data.echart;

import static kd.tmc.tda.report.ReportFixture.assertTextColumn;
import static kd.tmc.tda.report.ReportFixture.decimal;
import static kd.tmc.tda.report.ReportFixture.open;
import static kd.tmc.tda.report.ReportFixture.rows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.tmc.tda.report.settle.SampleData;

class BigAmountFlowDetailDiagramPluginTest {

    @Test
    void showsTheHomePageFlowsUpToTodayWithFormattedAmountAndDate() throws Exception {
        SampleData.load("DELETE FROM tda_settledetail WHERE id < 1008;");
        BigAmountFlowDetailDiagramPlugin plugin = new BigAmountFlowDetailDiagramPlugin();
        // the home page's parameters win over the analysis form's date
        open(plugin, "A01", "2020-01-31", "1");
        List<Object[]> rows = rows(plugin);
        // T-007 five days ago in all four ranges, T-008 four months ago in the last two
        assertEquals(6, rows.size());
        assertArrayEquals(new Object[] {"子公司A", "子公司A", LocalDate.now().minusDays(5).toString(), "600.00", decimal("600.00"),
            "回款", "客户戊", "境内", "人民币", "近一月", "流入"}, rows.get(0));
        // the amount is formatted text, and its column is declared as text
        assertTextColumn(plugin, 3);
        assertArrayEquals(new Object[] {"子公司B", "150.00", decimal("1050.00"), "近六月", "流出"},
                new Object[] {rows.get(3)[0], rows.get(3)[3], rows.get(3)[4], rows.get(3)[9], rows.get(3)[10]});
    }
}
