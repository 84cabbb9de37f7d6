/*
 * Checks DraftBillSpreadHelper.getDataSetByBillType, which buckets the notes still held by note
 * type and maturity and adds zero rows for empty buckets. spread opens a report only to fill the
 * parent form with orgview, org and querydate. It passes these values, with rptype, to the helper
 * and prints each row as text.
 */
package kd.tmc.tda.report.note.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.mvc.report.ReportView;
import kd.tmc.tda.report.ReportFixture;
import kd.tmc.tda.report.bankacct.qing.data.BankAcctReportsTest;
import kd.tmc.tda.report.note.qing.ReceiveBillAmountCustRankQingDataPlugin;

class DraftBillSpreadHelperTest {

    static List<String> spread(String org, String rptype) throws Exception {
        // The receivable rank plug-in is used only to get a report with the filter values set,
        // even when rptype asks for payable notes.
        ReportView report = ReportFixture.open(new ReceiveBillAmountCustRankQingDataPlugin(), org, "2026-06-30", "1");
        Map<String, Object> paramMap = new HashMap<>();
        for (String key : Arrays.asList("orgview", "org", "querydate")) {
            paramMap.put(key, report.getParentView().getModel().getValue(key));
        }
        paramMap.put("rptype", rptype);
        DataSet ds = DraftBillSpreadHelper.getDataSetByBillType("test", 1L, paramMap);
        List<String> rows = new ArrayList<>();
        for (Row row : ds) {
            // The two sort keys are joined without a space, so "11" means type sort 1 and range
            // sort 1.
            rows.add(row.getString("billtype") + " " + row.getString("dateRange") + " " + row.getString("billTypeSort")
                    + row.getString("dateRangeSort") + " " + row.getBigDecimal("amount").stripTrailingZeros().toPlainString());
        }
        return rows;
    }

    @Test
    void spreadsTheNotesHeldByTypeAndMaturityFillingTheOtherBuckets() throws Exception {
        BankAcctReportsTest.load("");
        // held and not yet due: 1300 on 07-20, 1301 (10 USD) on 09-15, 1302 in 2027; the rest left or fell due
        List<String> rows = spread("G01", "receivebill");
        // Note 1301 is 10 USD at 7, which gives the 70 in the three-month commercial bucket.
        assertEquals(Arrays.asList("银行承兑 1个月到期 11 100", "商业承兑 3个月到期 33 70", "财司承兑 6个月以上到期 25 50"),
                rows.subList(0, 3));
        // The three rows with amounts are followed by twelve zero rows for the remaining type and
        // maturity pairs.
        assertEquals(15, rows.size());
        assertEquals("银行承兑 6个月以上到期 15 0", rows.get(6));

        // without a note over six months that bucket is not filled
        assertEquals(Arrays.asList("商业承兑 3个月到期 33 70", "商业承兑 1个月到期 31 0", "商业承兑 2个月到期 32 0",
                "商业承兑 6个月到期 34 0"), spread("A01", "receivebill"));
        // payable: 1320 (08-12) and 1322 (07-15) split over one and two months; 1323 was paid
        assertEquals(Arrays.asList("银行承兑 2个月到期 12 500", "商业承兑 6个月到期 34 120", "银行承兑 1个月到期 11 30",
                "银行承兑 3个月到期 13 0", "银行承兑 6个月到期 14 0", "商业承兑 1个月到期 31 0",
                "商业承兑 2个月到期 32 0", "商业承兑 3个月到期 33 0"), spread("G01", "payablebill"));
    }
}
