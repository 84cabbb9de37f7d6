package kd.tmc.tda.report.cash.qing.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.mvc.report.ReportView;
import kd.tmc.tda.report.ReportFixture;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;

/** The cash sample data (example/data/cash.sql) and rows as text, for the cash reports' tests. */
public final class CashFixture {
    private CashFixture() {
    }

    public static void load(String sql) throws Exception {
        ReportFixture.load(new String(Files.readAllBytes(Paths.get("example/data/cash.sql")), "UTF-8") + sql);
    }

    /** Each row as its cells joined by ",", decimals to four places without trailing zeros. */
    public static List<String> text(List<Object[]> rows) {
        return rows.stream().map(row -> Arrays.stream(row).map(v -> v instanceof BigDecimal
                ? ((BigDecimal) v).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
                : String.valueOf(v)).collect(Collectors.joining(","))).collect(Collectors.toList());
    }

    /** The rows of the data-service entry for the org on 2026-06-30 in CNY, as the runner calls it. */
    public static List<String> serviceRows(AbstractDecisionAnlsQingDataPlugin plugin, String org,
                                           Map<String, Object> extra) throws Exception {
        ReportView report = ReportFixture.open(plugin, org, "2026-06-30", "1");
        Map<String, Object> paramMap = new HashMap<>(extra);
        for (String key : Arrays.asList("orgview", "org", "currency", "querydate", "amountunit")) {
            paramMap.put(key, report.getParentView().getModel().getValue(key));
        }
        DataSet ds = plugin.data(paramMap, null, 1L);
        List<Object[]> rows = new ArrayList<>();
        for (Row row : ds) {
            Object[] cells = new Object[ds.getRowMeta().getFieldCount()];
            for (int i = 0; i < cells.length; i++) {
                cells[i] = row.get(i);
            }
            rows.add(cells);
        }
        return text(rows);
    }
}
