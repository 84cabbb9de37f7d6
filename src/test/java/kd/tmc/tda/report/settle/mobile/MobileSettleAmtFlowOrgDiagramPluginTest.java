/*
 * Checks the mobile in/out flow chart per org through its data-service entry. rows builds the
 * parameter map the mobile page would send, merges test-specific entries over it, and prints the
 * first seven columns of each row. The expected rows give org, period key, period name, period
 * order, net flow, inflow and outflow, with net equal to inflow minus outflow.
 */
package kd.tmc.tda.report.settle.mobile;

import static kd.tmc.tda.report.settle.SampleData.text;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.tmc.tda.report.settle.SampleData;

class MobileSettleAmtFlowOrgDiagramPluginTest {

    /** The mobile page's call: the data-service entry with the orgs to read in allorgids. */
    private static List<String> rows(Map<String, Object> extra) throws Exception {
        // Fixed parameters: view 10, org 1, currency 1, unit 1, and the three sample orgs in
        // allorgids.
        Map<String, Object> params = new HashMap<>();
        params.put("orgview", 10L);
        params.put("org", 1L);
        params.put("currency", 1L);
        params.put("querydate", "2026-06-30");
        params.put("amountunit", "1");
        params.put("allorgids", Arrays.asList(1L, 2L, 3L));
        // Extras are merged last, so a test can replace allorgids or add suborgids.
        params.putAll(extra);
        List<String> rows = new ArrayList<>();
        for (Row row : new MobileSettleAmtFlowOrgDiagramPlugin().data(params, null, 60L)) {
            List<String> cells = new ArrayList<>();
            // Columns are read by index, so only the first seven are printed.
            for (int i = 0; i < 7; i++) {
                cells.add(text(row.get(i)));
            }
            rows.add(String.join(" ", cells));
        }
        return rows;
    }

    @Test
    void inOutAndNetFlowPerOrgRolledUpForTheDayMonthAndYear() throws Exception {
        SampleData.load("");
        // day: A01 pays 300, B01 receives 50 USD (350); month: G01 receives 80; year: A01 pays 500 in March.
        // T-006 has both sides and counts nowhere.
        assertEquals(Arrays.asList("集团 currday 今日 1 50 350 300", "集团 currmonth 本月 2 130 430 300",
                "集团 curryear 本年 3 -370 430 800", "子公司A currday 今日 1 -300 0 300", "子公司A currmonth 本月 2 -300 0 300",
                "子公司A curryear 本年 3 -800 0 800", "子公司B currday 今日 1 350 350 0", "子公司B currmonth 本月 2 350 350 0",
                "子公司B curryear 本年 3 350 350 0"), rows(Collections.emptyMap()));
        // the page's suborgids, when given, pick the org rows shown
        assertEquals(Arrays.asList("子公司B currday 今日 1 350 350 0", "子公司B currmonth 本月 2 350 350 0",
                "子公司B curryear 本年 3 350 350 0"), rows(Collections.singletonMap("suborgids", Collections.singletonList(3L))));
    }

    @Test
    void anOrgGetsNoRowForAPeriodWithoutFlows() throws Exception {
        // C01 has no flow, D01 one in March
        SampleData.load("INSERT INTO bos_org (id, number, name, simplename, basecurrency) VALUES (4, 'C01', '子公司C', 'C', 1),"
                + " (5, 'D01', '子公司D', 'D', 1); INSERT INTO bos_org_structure (id, view, org, parent) VALUES (14, 10, 4, 1),"
                + " (15, 10, 5, 1); INSERT INTO tda_settledetail (id, entityname, billno, org, oppname, region, currency,"
                + " creditamount, debitamount, bizdate, usage) VALUES (1010, 'bei_transdetail', 'T-009', 5, '客户庚',"
                + " 'domestic', 1, 40, 0, '2026-03-02', '回款');");
        // C01 is asked for yet gets no rows at all. D01 gets only the year row, because its single
        // flow is in March.
        Map<String, Object> extra = new HashMap<>();
        extra.put("allorgids", Arrays.asList(1L, 2L, 3L, 4L, 5L));
        extra.put("suborgids", Arrays.asList(4L, 5L));
        assertEquals(Collections.singletonList("子公司D curryear 本年 3 40 40 0"), rows(extra));
    }
}
