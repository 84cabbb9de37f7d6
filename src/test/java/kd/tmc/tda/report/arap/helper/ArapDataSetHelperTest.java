/*
 * Tests of ArapDataSetHelper's receivable and payable queries on a sample store. params rebuilds
 * the store and the query parameters for one org and date, and rows turns a DataSet into sorted
 * text lines so results can be compared without regard to order. One test checks the summaries,
 * one the query cache and one the saved rankings read back. Each test calls params first and only
 * then runs scripts that change the store.
 */
package kd.tmc.tda.report.arap.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.StandInStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.tda.report.ReportFixture;

/** The receivable and payable summaries and the saved counterparty rankings. */
class ArapDataSetHelperTest {

    /**
     * Each call reloads the store through ReportFixture.load, so anything a test inserts or
     * deletes must come after it; view 10 and base currency 1 stay fixed unless a test overrides
     * them.
     */
    static Map<String, Object> params(long org, String date) throws Exception {
        ReportFixture.load(Files.readString(Path.of("example/data/liquidity_synthesis_arap.sql")));
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("orgview", BusinessDataServiceHelper.loadSingle(10L, "bos_org_viewschema"));
        paramMap.put("org", BusinessDataServiceHelper.loadSingle(org, "bos_org"));
        paramMap.put("basecurrency", 1L);
        paramMap.put("querydate", new SimpleDateFormat("yyyy-MM-dd").parse(date));
        return paramMap;
    }

    static List<String> rows(DataSet ds, String... fields) {
        List<String> rows = new ArrayList<>();
        for (Row row : ds) {
            List<String> values = new ArrayList<>();
            for (String field : fields) {
                Object value = row.get(field);
                // Trailing zeros are stripped so a stored 70.00 compares as "70"; a null field
                // becomes "null".
                values.add(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value));
            }
            rows.add(String.join(" ", values));
        }
        // Sorting is by string, so "1 3 30" comes before "11 2 4" because a space sorts before a
        // digit.
        Collections.sort(rows);
        return rows;
    }

    @Test
    void summariesTakeTheOrgSubtreeAndMonthsInBaseCurrency() throws Exception {
        Map<String, Object> paramMap = params(2L, "2026-06-30");
        // the months before June; A01's USD 10 at 7
        assertEquals(List.of("2 应收账款 20", "2 应收账款 50", "2 应收账款 70"),
                rows(ArapDataSetHelper.queryArapSummaryData("a1", paramMap, 1), "orgid", "billname", "amount"));
        // Org 1's subtree is wider than org 2's, so the same query now also returns the rows of
        // org 3.
        paramMap.put("org", BusinessDataServiceHelper.loadSingle(1L, "bos_org"));
        assertEquals(List.of("1 应付账款 80"), rows(ArapDataSetHelper.queryArapSummaryData("a1", paramMap, 2)
                .filter("billtype = 'ap_finapbill'"), "orgid", "billname", "amount"));
        // one month; without counterparties the same dimensions are summed
        assertEquals(List.of("2 inside 70 3", "2 outside 70 1", "3 outside 30 1"), rows(ArapDataSetHelper
                .queryArapSummaryDataNew("a1", paramMap, 3, "2026-05", false), "orgid", "custsupptype", "amount", "count"));
        assertEquals(List.of("1102 50", "1103 20"), rows(ArapDataSetHelper
                .queryArapCustSuppData("a1", paramMap, "inside", "2026-05", "ar_finarbill"), "customerid", "amount"));
        // With no fields named, each row is an empty string, so only the count of rows is checked.
        assertEquals(4, rows(ArapDataSetHelper.queryArapCustSuppData("a1", paramMap, "allside", "2026-05", "ar_finarbill")).size());
    }

    @Test
    void theCacheHoldsTheWholeViewAndServesEachOrgItsSubtree() throws Exception {
        Map<String, Object> paramMap = params(1L, "2026-06-29");
        // The cache switch is set after params, because params would reset the store and remove
        // it.
        StandInStore.runScript("INSERT INTO tda_sysparam (id, number, paramvalue) VALUES (1050, 'querycache', 'true');");
        assertEquals(5, rows(ArapDataSetHelper.queryArapSummaryData("a1", paramMap, 3)).size());
        // another period or base currency is cached apart
        assertEquals(List.of("2 20", "2 50", "2 70", "3 30"), rows(ArapDataSetHelper.queryArapSummaryData("a1", paramMap, 1), "orgid", "amount"));
        paramMap.put("basecurrency", 2L);
        // 70 CNY at 7 is 10 USD
        assertTrue(rows(ArapDataSetHelper.queryArapSummaryData("a1", paramMap, 3), "orgid", "amount").contains("2 10"));
        assertTrue(rows(ArapDataSetHelper.queryArapSummaryDataNew("a1", paramMap, 3, "2026-05", false), "orgid", "amount").contains("2 10"));
        paramMap.put("basecurrency", 1L);
        assertTrue(rows(ArapDataSetHelper.queryArapSummaryDataNew("a1", paramMap, 3, "2026-05", false), "orgid", "amount").contains("2 70"));
        // The row is deleted after the cache was filled; the next query still expects "3 30",
        // which the test reads as the cached result.
        StandInStore.runScript("DELETE FROM tda_arap_sumbill WHERE id = 1031;");
        paramMap.put("org", BusinessDataServiceHelper.loadSingle(3L, "bos_org"));
        assertEquals(List.of("3 30"), rows(ArapDataSetHelper.queryArapSummaryData("a1", paramMap, 3), "orgid", "amount"));
        System.setProperty("tmc.dataset.nocache", "ArapDataSetHelper-cachekey");
        try {
            // With the property naming the cache key, the same query must find no rows, so it is
            // answered from the store without the deleted row.
            assertEquals(0, rows(ArapDataSetHelper.queryArapSummaryData("a1", paramMap, 3)).size());
        } finally {
            // System properties are shared by the whole JVM, so the property is cleared even when
            // the assertion fails.
            System.clearProperty("tmc.dataset.nocache");
        }
    }

    @Test
    void rankingsAreSavedInOrderAndReadBack() throws Exception {
        Map<String, Object> paramMap = params(1L, "2026-06-30");
        // The ranking is summed per customer, ordered by amount descending and renamed to the
        // custsupp fields that the save expects.
        DataSet ranked = ArapDataSetHelper.queryArapCustSuppData("a1", paramMap, "allside", "2026-05", "ar_finarbill")
                .groupBy(new String[] {"customerid", "customername"}).sum("amount").finish()
                .orderBy(new String[] {"amount desc"}).select("customerid custsuppid, customername custsuppname, amount");
        // A copy is saved so that ranked is still there to be filtered for the second save.
        ArapDataSetHelper.saveCustSuppQingRecord(10L, 1L, "arcust", "2026-05", "allside", ranked.copy());
        assertTrue(ArapDataSetHelper.existRecord(10L, 1L, "arcust", "2026-05", "allside"));
        // sortnum follows the saved order: 100, then 50, then 20.
        assertEquals(List.of("1 客户甲 100", "2 客户乙 50", "3 客户丙 20"), rows(ArapDataSetHelper
                .queryCustSupQingDataSet(10L, 1L, "arcust", "2026-05", "allside"), "sortnum", "custsuppname", "amount"));
        // No amount is negative, so the filtered set is empty and the test expects no record to be
        // saved.
        ArapDataSetHelper.saveCustSuppQingRecord(10L, 1L, "arcust", "2026-05", "inside", ranked.filter("amount < 0"));
        assertFalse(ArapDataSetHelper.existRecord(10L, 1L, "arcust", "2026-05", "inside"));

        // Per org, amount is summed into amttop1 and count into rest.
        DataSet perOrg = ArapDataSetHelper.queryArapSummaryDataNew("a1", paramMap, 3, "2026-05", false)
                .groupBy(new String[] {"orgid"}).sum("amount", "amttop1").sum("count", "rest").finish();
        ArapDataSetHelper.saveCustSuppListRecord(10L, 1L, "arlist", "2026-05", "allside", perOrg,
                Map.of("top1", Pair.of(1101L, "客户甲")), List.of("rest", "unused", "amt"));
        // Org 2's 140 is the inside 70 plus the outside 70 of May, and its 4 is the counts 3 plus
        // 1; amttop1 rows come back with sortnum 1 and rest rows with sortnum 11.
        assertEquals(List.of("1 2 140", "1 3 30", "11 2 4", "11 3 1"), rows(ArapDataSetHelper
                .queryCustSupListDataSet(10L, 1L, "arlist", "2026-05", "allside"), "sortnum", "suborg", "amount"));
    }
}
