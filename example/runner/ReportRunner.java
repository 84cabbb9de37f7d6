// The runner: plays the host for one report. It starts the store with the schema and data files of INSERTs,
// opens the analysis form (org view, org, currency, query date and amount unit read from the store) and the
// report page under it, creates the plug-in and calls it as the host does, then prints captions and rows.
//
// usage: ReportRunner <data.sql>[,<more.sql>...] <plug-in class> <org view number> <org number> <currency number>
//                     <query date yyyy-MM-dd> <amount unit> [data-service id]
package runner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.gbs.plugin.largeboard.api.IDataSnapExecute;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.StandInStore;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;
import kd.tmc.fbp.report.qing.data.AbstractQingAnlsDataPlugin;

public class ReportRunner {
    public static final String ANALYSIS_PAGE = "analysis";
    public static final String REPORT_PAGE = "report";

    public static void main(String[] args) throws Throwable {
        for (String dataFile : args[0].split(",")) {
            StandInStore.runScript(new String(Files.readAllBytes(Paths.get(dataFile)), "UTF-8"));
        }
        FormView form = openAnalysisForm(args[2], args[3], args[4], args[5], args[6]);
        Object plugin = Class.forName(args[1]).getDeclaredConstructor().newInstance();
        ReportView report = openReport(form, plugin.getClass().getSimpleName());
        if (plugin instanceof AbstractQingAnlsDataPlugin) {
            ((AbstractQingAnlsDataPlugin) plugin).setView(report);
        }
        if (args.length > 7) {
            Map<String, Object> paramMap = new HashMap<>();
            for (String key : Arrays.asList("orgview", "org", "currency", "querydate", "amountunit")) {
                paramMap.put(key, form.getModel().getValue(key));
            }
            paramMap.put("basecurrency", Long.valueOf(form.getPageCache().get("basecurrency")));
            paramMap.put("allorgids", TmcOrgDataHelper.getAllSubordinateOrgsForCache(
                    ((DynamicObject) paramMap.get("orgview")).getLong("id"),
                    Collections.singletonList(((DynamicObject) paramMap.get("org")).getLong("id")), true));
            print(((IDataSnapExecute) plugin).data(paramMap, null, Long.valueOf(args[7])));
        } else if (plugin instanceof AbstractQingAnlsDataPlugin) {
            AbstractQingAnlsDataPlugin qing = (AbstractQingAnlsDataPlugin) plugin;
            QingData data = qing.getData(report.getPageId(), 0, 0);
            List<String> captions = new ArrayList<>();
            data.getColumns().forEach(column -> captions.add(String.valueOf(column[1])));
            System.out.println(String.join(" | ", captions));
            data.getRows().forEach(row -> System.out.println(Arrays.toString(row)));
        } else {
            print(((AbstractTmcListDataPlugin) plugin).query(queryParam(form, report), null));
        }
    }

    /**
     * Opens the analysis form whose model holds the query values, each read from the store by its number; its
     * page cache keeps the chosen currency's id as "basecurrency".
     */
    public static FormView openAnalysisForm(String orgView, String org, String currency, String queryDate, String amountUnit)
            throws Exception {
        FormView form = new FormView(ANALYSIS_PAGE, "tda_decisionanls", null);
        form.getModel().setValue("orgview", byNumber("bos_org_viewschema", orgView));
        form.getModel().setValue("org", byNumber("bos_org", org));
        form.getModel().setValue("currency", byNumber("bd_currency", currency));
        form.getModel().setValue("querydate", queryDate == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(queryDate));
        form.getModel().setValue("amountunit", amountUnit);
        form.getPageCache().put("basecurrency", ((DynamicObject) form.getModel().getValue("currency")).getPkValue().toString());
        SessionManager.getCurrent().addView(form);
        return form;
    }

    /** Opens a report page under the form. */
    public static ReportView openReport(FormView parent, String formId) {
        ReportView report = new ReportView(REPORT_PAGE, formId, parent);
        SessionManager.getCurrent().addView(report);
        return report;
    }

    /** The list report's query parameter: the page id, the analysis form's values and the org as filter_company. */
    public static ReportQueryParam queryParam(FormView form, ReportView report) {
        ReportQueryParam param = new ReportQueryParam();
        FilterInfo filter = param.getFilter();
        filter.addFilterItem("pageid", report.getPageId());
        for (String key : Arrays.asList("orgview", "org", "currency", "querydate", "amountunit")) {
            filter.addFilterItem(key, form.getModel().getValue(key));
        }
        DynamicObjectCollection companies = new DynamicObjectCollection();
        companies.add((DynamicObject) form.getModel().getValue("org"));
        filter.addFilterItem("filter_company", companies);
        return param;
    }

    private static DynamicObject byNumber(String entity, String number) {
        if (number == null) {
            return null;
        }
        DynamicObject found = BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter("number", "=", number).toArray());
        return BusinessDataServiceHelper.loadSingle(found.getPkValue(), entity);
    }

    private static void print(DataSet ds) {
        System.out.println(String.join(" | ", ds.getRowMeta().getFieldNames()));
        while (ds.hasNext()) {
            Row row = ds.next();
            Object[] values = new Object[ds.getRowMeta().getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            System.out.println(Arrays.toString(values));
        }
    }
}
