/*
 * Drives a detail list through the list base the way the host does: an analysis form is opened, a
 * query parameter is built with a snapItem filter, and the rows are read back as name and total.
 * Stored snapshot versions are inserted for chosen orgs, so the tests can tell snapshot rows, unit
 * scaling, the removal of all-zero rows and the real-time fallback apart.
 */
package kd.tmc.tda.report.common.data;

import static kd.tmc.tda.report.settle.SampleData.text;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.form.FormView;
import kd.tmc.tda.report.credit.data.CreditDetailDataListPlugin;
import kd.tmc.tda.report.settle.SampleData;
import runner.ReportRunner;

/** The list base, the way the host calls it. */
class AbstractDecisionAnlsDataPluginTest {
    /**
     * Template for version V1 of view 10 on 2026-06-30 and a tda_detailrpt snapshot for the org id
     * given by %d: one row named %s with total 500 and one all-zero row.
     */
    private static final String SNAPSHOT = "INSERT INTO tda_decisanlsversion (id, number, orgview, querydate) VALUES (90, 'V1', 10, '2026-06-30');"
            + "INSERT INTO tda_snapdata (id, formid, org, snapitem, fields, rowsdata) VALUES "
            + "(91, 'tda_detailrpt', %d, 'V1', 'orgname StringType,totalamt BigDecimalType,useamt BigDecimalType,"
            + "avaramt BigDecimalType,sumlevel IntegerType', '[[\"%s\", 500, 100, 400, 0], [\"zero\", 0, 0, 0, 0]]');";

    /**
     * Returns each row as "orgname total"; the unit divides the totals before text() formats them.
     */
    private static List<String> run(String org, String snapItem, String unit) throws Throwable {
        FormView form = ReportRunner.openAnalysisForm("V01", org, "CNY", "2026-06-30", unit);
        ReportQueryParam param = ReportRunner.queryParam(form, ReportRunner.openReport(form, "tda_detailrpt"));
        param.getFilter().addFilterItem("snapItem", snapItem);
        DataSet ds = new CreditDetailDataListPlugin().query(param, null);
        List<String> rows = new ArrayList<>();
        for (Row row : ds) {
            rows.add(row.getString("orgname") + " " + text(row.getBigDecimal("totalamt")));
        }
        return rows;
    }

    @Test
    void showsTheSnapshotOfTheSecondLevelOrgsOrOfTheTopmostSuperior() throws Throwable {
        // The second copy renumbers the ids (90 to 92, 91 to 93) so both inserts can load
        // together, giving org 2 snapA and org 3 snapB.
        SampleData.load(String.format(SNAPSHOT, 2, "snapA") + String.format(SNAPSHOT.replace("(90,", "(92,").replace("(91,", "(93,"), 3, "snapB"));
        // the root selected: the second-level orgs' snapshots together, all-zero rows removed, in the unit
        assertEquals(Arrays.asList("snapA 5", "snapB 5"), run("G01", "V1", "100"));
        // a subordinate selected: its own snapshot when no superior has one
        assertEquals(Arrays.asList("snapB 500"), run("B01", "V1", "1"));
    }

    @Test
    void unknownSnapshotItemQueriesInRealTime() throws Throwable {
        SampleData.load(String.format(SNAPSHOT, 1, "snapG"));
        // A01 has no snapshot of its own, so it takes the root's snapG.
        assertEquals(Arrays.asList("snapG 500"), run("A01", "V1", "1"));
        // No V9 snapshot exists, so the real-time query yields three org rows and a total row.
        assertEquals(4, run("G01", "V9", "1").size());
        // a quote in the org's name stays in the total row's name
        SampleData.load("UPDATE bos_org SET simplename = 'G''s' WHERE id = 1;");
        // The total row's name is the org's simple name followed by "-合计", and it sums to 2200.
        assertEquals("G's-合计 2200", run("G01", "V9", "1").get(3));
    }
}
