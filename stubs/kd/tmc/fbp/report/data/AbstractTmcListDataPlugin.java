// Stand-in for the host platform's API: the base of list report data plug-ins. The host calls query with the
// report's query parameter; a snapItem filter item asks for the stored snapshot.
package kd.tmc.fbp.report.data;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.tmc.fbp.common.helper.SnapDataHelper;

public abstract class AbstractTmcListDataPlugin {

    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        FilterItemInfo snapItem = queryParam.getFilter().getFilterItem("snapItem");
        String snap = snapItem == null ? null : (String) snapItem.getValue();
        if (isUseDataSnap(snap)) {
            FormView view = (FormView) SessionManager.getCurrent().getView(queryParam.getFilter().getString("pageid"));
            CachedDataSet cached = queryShowSnapDataSet(view.getFormId(), queryParam, snap);
            if (cached != null) {
                return cached.toDataSet(Algo.create("AbstractTmcListDataPlugin.snapshot"), false);
            }
        }
        return queryRealTimeDataSet(queryParam);
    }

    protected boolean isUseDataSnap(String snapItem) {
        return snapItem != null && !snapItem.isEmpty();
    }

    /** The snapshot of the selected org ("org" filter item). */
    protected CachedDataSet queryShowSnapDataSet(String formid, ReportQueryParam queryParam, String snapItem) {
        DynamicObject org = (DynamicObject) queryParam.getFilter().getFilterItem("org").getValue();
        return SnapDataHelper.createCacheDataSet(formid, org.getLong("id"), snapItem, null).getRight();
    }

    protected DataSet queryRealTimeDataSet(ReportQueryParam queryParam) {
        return queryDataSet(queryParam);
    }

    protected abstract DataSet queryDataSet(ReportQueryParam queryParam);
}
