/*
 * Exercises the Qing base through one cash plug-in along each path the host uses: the report page,
 * the data-service entry with a dashboard's parameters, the snapshot-job entry with filters, and
 * chart linkage. Query parameters come from the parent form, otherwise from the page's own model,
 * otherwise from defaults. Each run leaves a row in tda_decisanlslog that tells real-time runs
 * from snapshot runs and keeps the exception text of a failure. A snapshot version chosen on the
 * parent view or passed as snapItem replaces the query with the stored rows.
 */
package kd.tmc.tda.report.common.data;

import static kd.tmc.tda.report.ReportFixture.decimal;
import static kd.tmc.tda.report.ReportFixture.open;
import static kd.tmc.tda.report.ReportFixture.rows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.qing.QingLinkageInfo;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.IQingAnalysis;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.tda.report.ReportFixture;
import kd.tmc.tda.report.cash.qing.data.CashBalanceAvailableSumQingAnlsPlugin;
import runner.ReportRunner;

/** The Qing base, the way the host calls it. */
class AbstractDecisionAnlsQingDataPluginTest {

    /**
     * A control that implements IQingAnalysis, so linkage treats it as a chart rather than a plain
     * control.
     */
    private static class QingControl extends Control implements IQingAnalysis {
        QingControl(String key) {
            super(key);
        }
    }

    /**
     * Reads the run log filtered and ordered by id and returns its first row, the earliest
     * matching run.
     */
    private static Row firstLog(QFilter filter) {
        DataSet logs = QueryServiceHelper.queryDataSet("test", "tda_decisanlslog", "org,snapitem,description", filter.toArray(), "id");
        return logs.next();
    }

    /**
     * The parameter map a dashboard passes: view 10, org 1, CNY, the date as text, unit 1 and the
     * snapshot item to look for.
     */
    private static Map<String, Object> dashboardParams(String snapItem) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("orgview", 10L);
        paramMap.put("org", 1L);
        paramMap.put("currency", 1L);
        paramMap.put("querydate", "2026-06-30");
        paramMap.put("amountunit", "1");
        paramMap.put("snapItem", snapItem);
        return paramMap;
    }

    @Test
    void takesParametersFromTheParentViewOrElseFromThePageAndLogsTheRun() throws Exception {
        ReportFixture.load("");
        CashBalanceAvailableSumQingAnlsPlugin plugin = new CashBalanceAvailableSumQingAnlsPlugin();
        open(plugin, "A01", "2026-06-30", "1");
        // A01's only fund is 10 USD at a rate of 7, giving 70.
        assertEquals(decimal("70.00000"), rows(plugin).get(0)[0]);
        Row log = firstLog(new QFilter("formid", "=", "tda_testreport"));
        // The log records A01's id 2 and marks the run as a real-time query.
        assertEquals(2L, log.getLong("org"));
        assertEquals("实时取数", log.getString("description"));

        // no parent: the page's own model gives org view, org and currency
        FormView form = ReportRunner.openAnalysisForm("V01", "B01", "CNY", null, null);
        // A page with no parent view, so view, org and currency have to come from its own model.
        ReportView page = new ReportView("alone", "tda_alone", null);
        page.getModel().setValue("orgview", form.getModel().getValue("orgview"));
        page.getModel().setValue("org", form.getModel().getValue("org"));
        page.getModel().setValue("currency", form.getModel().getValue("currency"));
        SessionManager.getCurrent().addView(page);
        plugin.setView(page);
        // B01's funds come to 30.
        assertEquals(decimal("30.00000"), plugin.getData("alone", 0, 0).getRows().get(0)[0]);

        // nothing on the page: the home page's view V01, its root G01, G01's currency and today
        ReportView bare = new ReportView("bare", "tda_bare", null);
        SessionManager.getCurrent().addView(bare);
        plugin.setView(bare);
        // The empty page falls back to G01 and its currency, so the full group total of 220
        // appears.
        assertEquals(decimal("220.00000"), plugin.getData("bare", 0, 0).getRows().get(0)[0]);
    }

    @Test
    void snapshotVersionChosenOnTheParentViewShowsTheStoredRows() throws Exception {
        // Stores version V1 and a snapshot of tda_testreport for org 1 holding one row of 5, 4 and
        // 1.
        ReportFixture.load("INSERT INTO tda_decisanlsversion (id, number, orgview, querydate) VALUES (80, 'V1', 10, '2026-06-30');"
                + "INSERT INTO tda_snapdata (id, formid, org, snapitem, fields, rowsdata) VALUES "
                + "(81, 'tda_testreport', 1, 'V1', 'amount BigDecimalType,valibalance BigDecimalType,realrestrictedamt BigDecimalType', '[[5, 4, 1]]');");
        CashBalanceAvailableSumQingAnlsPlugin plugin = new CashBalanceAvailableSumQingAnlsPlugin();
        ReportView report = open(plugin, "G01", "2026-06-30", "1");
        // Putting snapItem into the parent's page cache selects the stored version instead of a
        // real-time query.
        report.getParentView().getPageCache().put("snapItem", "V1");
        assertArrayEquals(new Object[] {decimal("5.00000"), decimal("4.00000"), decimal("1.00000")}, rows(plugin).get(0));
        // The run log keeps the snapshot item that was used.
        assertEquals("V1", firstLog(new QFilter("formid", "=", "tda_testreport")).getString("snapitem"));
    }

    @Test
    void dataServiceReadsTheStoredSnapshotOrElseQueriesInRealTime() throws Exception {
        // This snapshot is keyed by data service 60, not by form id, so only the data-service
        // entry finds it.
        ReportFixture.load("INSERT INTO tda_snapdata (id, dataservice, org, snapitem, fields, rowsdata) VALUES "
                + "(70, 60, 1, 'S1', 'amount BigDecimalType,valibalance BigDecimalType,realrestrictedamt BigDecimalType', '[[9, 8, 1]]');");
        DataSet snap = new CashBalanceAvailableSumQingAnlsPlugin().data(dashboardParams("S1"), null, 60L);
        Row row = snap.next();
        // compareTo ignores scale, unlike the equals used on the page path.
        assertEquals(0, decimal("9").compareTo(row.getBigDecimal("amount")));
        assertEquals("快照取数", firstLog(new QFilter("dataservice", "=", 60L)).getString("description"));

        // S2 matches no stored row, so the real-time total of 220 comes back.
        DataSet real = new CashBalanceAvailableSumQingAnlsPlugin().data(dashboardParams("S2"), null, 60L);
        assertEquals(0, decimal("220").compareTo(real.next().getBigDecimal("amount")));

        // a failure reaches the caller and stays on the run log
        Map<String, Object> wrong = dashboardParams(null);
        // A date not written as yyyy-MM-dd must fail to parse.
        wrong.put("querydate", "30.06.2026");
        assertThrows(IllegalArgumentException.class, () -> new CashBalanceAvailableSumQingAnlsPlugin().data(wrong, null, 61L));
        assertTrue(QueryServiceHelper.queryDataSet("test", "tda_decisanlslog", "exception", new QFilter("dataservice", "=", 61L).toArray(), null)
                .next().getString("exception").contains("querydate: 30.06.2026"));
    }

    @Test
    void snapshotJobQueriesInRealTimeFromFilters() throws Exception {
        ReportFixture.load("");
        // The snapshot job passes its parameters as filters, with the date as a Date; org 2 is
        // A01, so the result is 70.
        QFilter[] filters = {new QFilter("orgview", "=", 10L), new QFilter("org", "=", 2L), new QFilter("currency", "=", 1L),
                new QFilter("querydate", "=", new SimpleDateFormat("yyyy-MM-dd").parse("2026-06-30"))};
        DataSet ds = new CashBalanceAvailableSumQingAnlsPlugin().data("tda_cashbalanceavailsum", "scheme", filters);
        assertEquals(0, decimal("70").compareTo(ds.next().getBigDecimal("amount")));
    }

    @Test
    void linkageOpensTheLinkedReportAfterCheckingTheQueryFields() throws Exception {
        ReportFixture.load("");
        CashBalanceAvailableSumQingAnlsPlugin plugin = new CashBalanceAvailableSumQingAnlsPlugin();
        ReportView report = open(plugin, "G01", "2026-06-30", "1");
        FormView form = (FormView) report.getParentView();
        form.addControl(new QingControl("chart"));
        // For a chart control, the linkage info names the linked report and carries its form id
        // inside the JSON form key.
        List<QingLinkageInfo> infos = plugin.getLinkageInfo(ReportRunner.ANALYSIS_PAGE, "chart");
        assertEquals("可用资金分析表", infos.get(0).getFormDisplayName());
        assertTrue(infos.get(0).getFormKey().contains("\"FormId\":\"tda_cashbalanceavailrpt\""));

        plugin.fireLinkageInfo(Collections.emptyList(), ReportRunner.ANALYSIS_PAGE, "tda_cashbalanceavailrpt", "tda");
        // Firing linkage from a chart opens the linked report in a new main tab, as a form shown
        // by the parent form.
        ReportShowParameter shown = (ReportShowParameter) form.getShownForms().get(0);
        assertEquals("tda_cashbalanceavailrpt", shown.getFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());

        // For a plain control, linkage goes to the client return data instead of a shown form.
        form.addControl(new Control("grid"));
        plugin.getLinkageInfo(ReportRunner.ANALYSIS_PAGE, "grid");
        plugin.fireLinkageInfo(Collections.emptyList(), ReportRunner.ANALYSIS_PAGE, "tda_cashbalanceavailrpt", "tda");
        assertTrue(String.valueOf(report.getClientReturnData().get(0)).contains("tda_cashbalanceavailrpt"));

        // With the query date removed, linkage refuses to open and asks for complete query
        // information.
        form.getModel().setValue("querydate", null);
        KDBizException error = assertThrows(KDBizException.class,
                () -> plugin.fireLinkageInfo(Collections.emptyList(), ReportRunner.ANALYSIS_PAGE, "x", "tda"));
        assertEquals("请选择完整查询信息。", error.getMessage());
    }
}
