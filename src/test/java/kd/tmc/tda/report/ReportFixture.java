package kd.tmc.tda.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import kd.bos.db.StandInStore;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.tmc.fbp.report.qing.data.AbstractQingAnlsDataPlugin;
import runner.ReportRunner;

/** Loads the runner's sample data and opens the views as the runner does. */
public final class ReportFixture {
    private ReportFixture() {
    }

    /** A fresh store with the sample data of example/data/cash_funds.sql and the given statements. */
    public static void load(String sql) throws Exception {
        StandInStore.reset();
        StandInStore.runScript(new String(Files.readAllBytes(Paths.get("example/data/cash_funds.sql")), "UTF-8"));
        StandInStore.runScript(sql);
    }

    /** The analysis form in view V01 and CNY, and a report page under it showing the plug-in. */
    public static ReportView open(AbstractQingAnlsDataPlugin plugin, String org, String queryDate, String unit) throws Exception {
        FormView form = ReportRunner.openAnalysisForm("V01", org, "CNY", queryDate, unit);
        ReportView report = ReportRunner.openReport(form, "tda_testreport");
        plugin.setView(report);
        return report;
    }

    public static List<Object[]> rows(AbstractQingAnlsDataPlugin plugin) {
        return plugin.getData(ReportRunner.REPORT_PAGE, 0, 0).getRows();
    }

    /** The column at index is declared as text, as a chart reads the formatted text in it. */
    public static void assertTextColumn(AbstractQingAnlsDataPlugin plugin, int index) {
        assertEquals(QingFieldType.String.toNumber(), plugin.getColumnItems().get(index)[2]);
    }

    public static BigDecimal decimal(String value) {
        return new BigDecimal(value);
    }
}
