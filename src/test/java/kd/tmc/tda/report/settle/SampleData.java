package kd.tmc.tda.report.settle;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.mvc.form.FormView;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;
import kd.tmc.tda.report.ReportFixture;
import runner.ReportRunner;

/** The settlement and credit sample data, and the rows of a list report run as the runner does. */
public final class SampleData {
    private SampleData() {
    }

    public static void load(String extraSql) throws Exception {
        ReportFixture.load(new String(Files.readAllBytes(Paths.get("example/data/settle_credit.sql")), "UTF-8") + extraSql);
    }

    /** Each row of the list report for G01 on 2026-06-30 as the named fields' texts joined by spaces. */
    public static List<String> list(AbstractTmcListDataPlugin plugin, String... fields) throws Throwable {
        FormView form = ReportRunner.openAnalysisForm("V01", "G01", "CNY", "2026-06-30", "1");
        DataSet ds = plugin.query(ReportRunner.queryParam(form, ReportRunner.openReport(form, "tda_detailrpt")), null);
        List<String> rows = new ArrayList<>();
        for (Row row : ds) {
            List<String> cells = new ArrayList<>();
            for (String field : fields) {
                cells.add(text(row.get(field)));
            }
            rows.add(String.join(" ", cells));
        }
        return rows;
    }

    public static String text(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(value) : String.valueOf(value);
    }
}
