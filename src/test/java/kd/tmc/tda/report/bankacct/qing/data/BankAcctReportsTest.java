package kd.tmc.tda.report.bankacct.qing.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.report.ReportFixture;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;

public class BankAcctReportsTest {

    public static void load(String more) throws Exception {
        ReportFixture.load(new String(Files.readAllBytes(Paths.get("example/data/bankacct_note.sql")), "UTF-8") + more);
    }

    /** The plug-in's rows through the data-service entry, for the org on the date, each as text. */
    static List<String> serve(AbstractDecisionAnlsQingDataPlugin plugin, String org, String date) throws Exception {
        ReportView report = ReportFixture.open(plugin, org, date, "1");
        Map<String, Object> paramMap = new HashMap<>();
        for (String key : Arrays.asList("orgview", "org", "currency", "querydate", "amountunit")) {
            paramMap.put(key, report.getParentView().getModel().getValue(key));
        }
        List<String> rows = new ArrayList<>();
        DataSet ds = plugin.data(paramMap, null, 1000L);
        for (Row row : ds) {
            Object[] values = new Object[ds.getRowMeta().getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            rows.add(Arrays.toString(values));
        }
        return rows;
    }

    @Test
    void countsOpeningsChangesAndClosingsPerCategoryAndRange() throws Exception {
        load("");
        // columns: bank, settlement centre, finance company, third party, other; 1105 (type 2) is other,
        // 1106 closed before the year, 1107 and change 1203 come after the query date, 1104 opened on it
        assertEquals(Arrays.asList(
                "[账户开户, 1, currentmonth, 1, 0, 0, 1, 0]", "[账户开户, 1, threemonth, 2, 0, 0, 1, 0]",
                "[账户开户, 1, sixmonth, 2, 0, 1, 1, 0]", "[账户开户, 1, currentyear, 2, 0, 1, 1, 0]",
                "[账户变更, 2, currentmonth, 1, 1, 0, 0, 0]", "[账户变更, 2, threemonth, 1, 1, 0, 0, 0]",
                "[账户变更, 2, sixmonth, 1, 1, 0, 0, 0]", "[账户变更, 2, currentyear, 1, 1, 0, 0, 0]",
                "[账户销户, 3, currentmonth, 0, 0, 1, 0, 0]", "[账户销户, 3, threemonth, 0, 0, 1, 0, 1]",
                "[账户销户, 3, sixmonth, 0, 0, 1, 0, 1]", "[账户销户, 3, currentyear, 0, 0, 1, 0, 1]"),
                serve(new BankAcctByChangeDataPlugin(), "G01", "2026-06-30"));
    }

    @Test
    void fillsRangesWithoutOperationsAndNamesThemForTheChart() throws Exception {
        load("INSERT INTO tda_bankacct (id, company, finorgtype, acctstyle, opendate) VALUES (1150, 2, '0', 'basic', '2025-11-15');");
        // in February the six months reach back into the year before; A01 has no other operation then
        List<String> rows = serve(new BankAcctByChangeDiagramDataPlugin(), "A01", "2026-02-28");
        assertEquals(12, rows.size());
        // the filler rows follow the rows with data within each operation
        assertEquals("[账户开户, 1, sixmonth, 1, 0, 0, 0, 0, 近六个月, 2]", rows.get(0));
        assertEquals("[账户开户, 1, currentmonth, 0, 0, 0, 0, 0, 本月, 0]", rows.get(1));
        assertEquals("[账户开户, 1, currentyear, 0, 0, 0, 0, 0, 本年, 3]", rows.get(3));
        assertEquals("[账户销户, 3, currentyear, 0, 0, 0, 0, 0, 本年, 3]", rows.get(11));

        BankAcctByChangeDiagramDataPlugin plugin = new BankAcctByChangeDiagramDataPlugin();
        ReportShowParameter param = new ReportShowParameter();
        plugin.updateShowParam(param, JSONObject.parseObject("{selectFilter:[{col:'dateRangeName',key:'threemonth'}]}"), null, null);
        assertEquals("threemonth", param.getCustomParams().get("dateRange"));
        plugin.updateShowParam(param, JSONObject.parseObject("{data:['账户开户','1','sixmonth']}"), null, null);
        assertEquals("sixmonth", param.getCustomParams().get("dateRange"));
    }

    @Test
    void ranksAccountTypesOpenOnTheDateAndFoldsTheRestIntoOther() throws Exception {
        load("");
        BankAcctByTypeDataPlugin plugin = new BankAcctByTypeDataPlugin();
        ReportFixture.open(plugin, "G01", "2026-06-30", "1");
        List<String> rows = new ArrayList<>();
        ReportFixture.rows(plugin).forEach(row -> rows.add(Arrays.toString(row)));
        // temp (1 account) and settle (none) fold into other; closed and later accounts are not counted
        assertEquals(Arrays.asList("[基本存款账户, 3, 1]", "[一般存款账户, 2, 2]", "[专用存款账户, 2, 3]",
                "[保证金账户, 1, 4]", "[定期账户, 1, 5]", "[内部账户, 1, 6]", "[其他, 1, 7]"), rows);

        load("UPDATE tda_bankacct SET acctstyle = 'unknown' WHERE id = 1104; UPDATE tda_bankacct SET acctstyle = '' WHERE id <> 1104;");
        ReportFixture.open(plugin, "A01", "2026-06-30", "1");
        // a code that no item names is counted under a blank name, the items without accounts at 0
        assertEquals("[ , 1, 1]", Arrays.toString(ReportFixture.rows(plugin).get(0)));

        load("UPDATE tda_bankacct SET acctstyle = NULL;");
        ReportFixture.open(plugin, "G01", "2026-06-30", "1");
        assertEquals(0, ReportFixture.rows(plugin).size());
    }
}
