// Stand-in for the host platform's API: the base of a list report's form plug-in. The host hands it the view and
// calls its event handlers; the base handlers do nothing.
package kd.bos.report.plugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.report.IReportView;

public abstract class AbstractReportFormPlugin {
    private IReportView view;

    public IReportView getView() {
        return view;
    }

    public void setView(IReportView view) {
        this.view = view;
    }

    /** The query of the rows the report shows. */
    public ReportQueryParam getQueryParam() {
        return view.getQueryParam();
    }

    /** Called before a query runs; false stops it. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void packageData(PackageDataEvent packageDataEvent) {
    }

    public void registerListener(EventObject e) {
    }

    /** Asks for itemClick on clicks on the items of these toolbars; the stand-in's caller calls itemClick itself. */
    public void addItemClickListeners(String... toolbarKeys) {
    }

    public void itemClick(ItemClickEvent evt) {
    }

    /** Called with the rows of a page before they are shown. */
    public void processRowData(String gridPk, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }
}
