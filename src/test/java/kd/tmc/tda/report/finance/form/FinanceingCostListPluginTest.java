/*
 * Drives the financing cost list plugin through a hand-built list report view. The open helper
 * wires the plugin to a view that holds the report list, registers its listeners and calls
 * verifyQuery before the query parameter is set on the view. The first test follows the drill from
 * a group row to the same report scoped to that org, and then on to the shared detail report. The
 * second test checks that rate cells are turned into percent text.
 */
package kd.tmc.tda.report.finance.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.mvc.report.ListReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;

/** The host's part: it opens the report, runs its query, formats and shows rows, and passes on the clicks. */
class FinanceingCostListPluginTest {

    /**
     * Builds rows of a three-column report type: the org id, the group-node flag as "1" or "0",
     * and one value column whose key ends in RPTCOLSTR.
     */
    private static DynamicObjectCollection rows(Object[]... values) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("rpt",
                new DataEntityPropertyCollection(Arrays.asList("orgid", "isgroupnode", "bankRPTCOLSTR"))));
        for (Object[] value : values) {
            DynamicObject row = rows.addNew();
            row.set("orgid", value[0]);
            row.set("isgroupnode", value[1]);
            row.set("bankRPTCOLSTR", value[2]);
        }
        return rows;
    }

    /**
     * verifyQuery must return true, and it runs before setQueryParam; the first test then reads
     * displayType and param back from the query filter, so the show parameter's custom params
     * reach the query at this step.
     */
    private static FinanceingCostListPlugin open(FormShowParameter parameter, ReportList list) {
        ListReportView view = new ListReportView("cost", parameter, null);
        view.addControl(list);
        FinanceingCostListPlugin plugin = new FinanceingCostListPlugin();
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        ReportQueryParam query = new ReportQueryParam();
        assertTrue(plugin.verifyQuery(query));
        view.setQueryParam(query);
        return plugin;
    }

    @Test
    void groupRowsOpenTheirOrgsReportWhoseDetailButtonKeepsTheOrg() {
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("tda_financeingcostcurrencyrpt");
        parameter.getCustomParams().put("displayType", "financeingcurrency");
        parameter.getCustomParams().put("param", "CurrentYear");
        ReportList list = new ReportList("reportlistap");
        FinanceingCostListPlugin plugin = open(parameter, list);
        ReportQueryParam query = plugin.getQueryParam();
        assertEquals("financeingcurrency", query.getFilter().getString("displayType"));
        assertEquals("CurrentYear", query.getFilter().getString("param"));

        // Row 0 is a group node for org 2 and row 1 is a detail row for org 3.
        DynamicObjectCollection rows = rows(new Object[] {2L, "1", 5}, new Object[] {3L, "0", 7});
        PackageDataEvent groupCell = new PackageDataEvent(new ReportColumn("bankRPTCOLSTR"), rows.get(0), "5");
        PackageDataEvent detailCell = new PackageDataEvent(new ReportColumn("bankRPTCOLSTR"), rows.get(1), "7");
        plugin.packageData(groupCell);
        plugin.packageData(detailCell);
        // A group cell keeps its hyperlink, while a detail cell gets its column in the no-link
        // keys, so only group rows drill.
        assertTrue(groupCell.getNoLinkKey().isEmpty());
        assertEquals("[bankRPTCOLSTR]", detailCell.getNoLinkKey().toString());

        list.setRows(rows);
        // Clicking the detail row opens nothing, so the one shown form comes from the group row:
        // the same report form, org 2 passed as text, and the CurrentYear period kept.
        list.hyperLinkClick(1);
        list.hyperLinkClick(0);
        ListReportView view = (ListReportView) plugin.getView();
        assertEquals(1, view.getShownForms().size());
        FormShowParameter next = view.getShownForms().get(0);
        assertEquals("tda_financeingcostcurrencyrpt", next.getFormId());
        assertEquals("2", next.getCustomParam("orgid"));
        assertEquals("CurrentYear", next.getCustomParam("param"));

        // the detail of the org's report: the shared detail of the financing cost reports, for org 2
        FinanceingCostListPlugin nextPlugin = open(next, new ReportList("reportlistap"));
        // The detail opened from the org report is the common tree detail form with the cost
        // entity, and it carries org 2 as a Long rather than the string used in the drill.
        nextPlugin.itemClick(new ItemClickEvent("toolbarap", "btn_showdetail"));
        FormShowParameter detail = ((ListReportView) nextPlugin.getView()).getShownForms().get(0);
        assertEquals("tda_treedetailcommonrpt", detail.getFormId());
        assertEquals("tda_financeingcostrpt", detail.getCustomParam("entity"));
        assertEquals("融资成本明细", detail.getCaption());
        assertEquals(2L, detail.getCustomParam("orgid"));
        // the first report's detail is for all its orgs
        plugin.itemClick(new ItemClickEvent("toolbarap", "btn_showdetail"));
        // The detail shown by the first report is the view's second form, after the drilled one,
        // and it has no org id because the first report was opened without one.
        assertEquals(null, view.getShownForms().get(1).getCustomParam("orgid"));
    }

    @Test
    void rateColumnsBecomePercentText() {
        // 12.345 becomes 12.35%, at two decimals with the half rounded up, and a null rate becomes
        // 0%.
        DynamicObjectCollection rows = rows(new Object[] {2L, "1", new BigDecimal("12.345")}, new Object[] {3L, "0", null});
        new FinanceingCostListPlugin().processRowData("reportlistap", rows, new ReportQueryParam());
        assertEquals("12.35%", rows.get(0).getString("bankRPTCOLSTR"));
        assertEquals("0%", rows.get(1).getString("bankRPTCOLSTR"));
    }
}
