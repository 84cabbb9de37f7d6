// Stand-in for the host platform's API: the base of Qing analysis data plug-ins. The host hands the plug-in
// its view, asks for getColumnItems and getData, and calls getLinkageInfo and fireLinkageInfo on a click.
package kd.tmc.fbp.report.qing.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.qing.QingData;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.form.FormView;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractQingAnlsDataPlugin {
    private static final String SORT_FIELD = "qingsort";
    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    /** Each column is {field, caption, QingFieldType number, flag}. */
    public abstract List<Object[]> getColumnItems();

    protected abstract DataSet getDataSet(Map<String, Object> paramMap);

    protected Map initSnapParam(Map paramMap) {
        return paramMap;
    }

    /**
     * Rows start to start + limit (all of them when limit is not positive), cells in column order; a
     * qingsort column that the data does not hold numbers the rows from 1.
     */
    public QingData getData(String qingPageId, int start, int limit) {
        Map<String, Object> paramMap = initSnapParam(new HashMap<String, Object>());
        DataSet ds = getQueryDataSet(qingPageId, paramMap, (String) paramMap.get("snapItem"), start, limit);
        List<Object[]> columns = getColumnItems();
        List<Object[]> rows = new ArrayList<>();
        for (int index = 0; ds != null && ds.hasNext(); index++) {
            Row row = ds.next();
            if (index < start || (limit > 0 && index >= start + limit)) {
                continue;
            }
            Object[] cells = new Object[columns.size()];
            for (int i = 0; i < cells.length; i++) {
                String field = (String) columns.get(i)[0];
                // the Qing sort column, when the data has none, is the row's position
                Object value = SORT_FIELD.equals(field) && ds.getRowMeta().getField(field) == null ? index + 1 : row.get(field);
                cells[i] = translateCellDisplay(field, value, row);
            }
            rows.add(cells);
        }
        QingData data = new QingData();
        data.setColumns(columns);
        data.setRows(rows);
        return data;
    }

    /** The stored snapshot of this report for the org and snapItem where one exists, else the real-time query. */
    protected DataSet getQueryDataSet(String qingPageId, Map<String, Object> filterParam, String snapItem, int start, int limit) {
        if (EmptyUtil.isNoEmpty(snapItem) && filterParam.get("org") instanceof DynamicObject) {
            Long orgId = ((DynamicObject) filterParam.get("org")).getLong("id");
            Pair<String, CachedDataSet> snap = SnapDataHelper.createCacheDataSet(((FormView) view).getFormId(), orgId,
                    snapItem, (Date) filterParam.get("querydate"));
            if (snap.getRight() != null) {
                return snap.getRight().toDataSet(Algo.create("AbstractQingAnlsDataPlugin.snapshot"), false);
            }
        }
        return queryDataSet(qingPageId, filterParam, start, limit);
    }

    protected DataSet queryDataSet(String qingPageId, Map<String, Object> filterParam, int start, int limit) {
        return getDataSet(filterParam);
    }

    /** The real-time set for a parameter map built from filters (data-service and snapshot entries). */
    protected DataSet getDataSetResult(Map<String, Object> queryParam) {
        return getDataSet(queryParam);
    }

    /** The name of the row that gathers what a ranking leaves out. */
    protected String otherRowName() {
        return "其他";
    }

    protected Object translateCellDisplay(String field, Object value, Row rs) {
        return value;
    }

    /** Called by the host on a click on a linked report; the host itself opens nothing. */
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
    }
}
