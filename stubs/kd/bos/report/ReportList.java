// Stand-in for the host platform's API: the list control of a report: its rows, and the listeners of its hyperlinks.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {
    private final List<HyperLinkClickListener> listeners = new ArrayList<>();
    private final ReportListModel reportModel = new ReportListModel();

    public ReportList(String key) {
        super(key);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listeners.add(listener);
    }

    public ReportListModel getReportModel() {
        return reportModel;
    }

    /** The host shows these rows. */
    public void setRows(DynamicObjectCollection rows) {
        reportModel.rows = rows;
    }

    /** A click on a hyperlink in the row (from 0): each listener hears of it, this list as source. */
    public void hyperLinkClick(int rowIndex) {
        for (HyperLinkClickListener listener : listeners) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, rowIndex));
        }
    }

    /** The rows the list shows. */
    public static class ReportListModel {
        private DynamicObjectCollection rows = new DynamicObjectCollection();

        public DynamicObject getRowData(int rowIndex) {
            return rows.get(rowIndex);
        }
    }
}
