// Stand-in for the host platform's API: run logs (tda_decisanlslog), snapshot versions (tda_decisanlsversion)
// and snapshot rows (tda_snapdata) in the store, and the query parameters of the reports.
package kd.tmc.fbp.common.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.bean.TdaLog;

import org.apache.commons.lang3.tuple.Pair;

public final class SnapDataHelper {
    /** Source code handed back when a snapshot was read from the store. */
    private static final String FROM_SNAPDATA = "snapdata";
    /** Source code handed back when no snapshot was stored. */
    private static final String FROM_NOSNAPDATA = "nosnapdata";

    private SnapDataHelper() {
    }

    public static TdaLog createRunLog(String formId) {
        TdaLog log = new TdaLog();
        log.setFormId(formId);
        return log;
    }

    public static TdaLog createDataServiceRunLog(Long dataServiceId) {
        TdaLog log = new TdaLog();
        log.setDataService(dataServiceId);
        return log;
    }

    public static void saveLog(TdaLog log) {
        DynamicObject row = TmcDataServiceHelper.newDynamicObject("tda_decisanlslog");
        row.set("formid", log.getFormId());
        row.set("dataservice", log.getDataService());
        row.set("snapitem", log.getSnapitem());
        row.set("orgview", log.getOrgView());
        row.set("org", log.getOrg());
        row.set("costtime", log.getCosttime());
        row.set("exception", log.getException());
        row.set("description", log.getDesc());
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    /** The stand-in keeps no query parameters: nothing reads them back. */
    public static void saveQueryParam(String formId, ReportQueryParam queryParam, String pluginName, boolean isQuery) {
    }

    /** The view that opened the page owning this cache. */
    public static IFormView getParantView(IPageCache pageCache) {
        IFormView view = SessionManager.getCurrent().getView(((PageCache) pageCache).getPageId());
        return view == null ? null : view.getParentView();
    }

    /**
     * The snapshot version chosen on the view: its page cache keeps the version number under "snapItem"
     * (with fromCache unset, the model's "snapitem" value). Null when none is chosen or it is not stored.
     */
    public static DynamicObject getSnapVersion(IFormView view, boolean fromCache) {
        Object number = fromCache ? view.getPageCache().get("snapItem") : view.getModel().getValue("snapitem");
        if (number == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("tda_decisanlsversion", "number,orgview,querydate",
                new QFilter("number", "=", number).toArray());
    }

    /** Plain filter items by name. */
    public static Map<String, Object> transQueryParam(ReportQueryParam queryParam) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (FilterItemInfo item : queryParam.getFilter().getFilterItems()) {
            map.put(item.getPropName(), item.getValue());
        }
        return map;
    }

    public static CacheHint getHint(String formId, Long orgId, String snapItem) {
        return new CacheHint();
    }

    /** The stored snapshot of a report for an org and version. */
    public static Pair<String, CachedDataSet> createCacheDataSet(String formId, Long orgId, String snapItem, Date queryDate) {
        return readSnapshot(new QFilter("formid", "=", formId), orgId, snapItem);
    }

    /** The stored snapshot of a data service for an org and version. */
    public static Pair<String, CachedDataSet> createCacheDataSet(Long dataServiceId, Long orgId, String snapItem, Date queryDate) {
        return readSnapshot(new QFilter("dataservice", "=", dataServiceId), orgId, snapItem);
    }

    private static Pair<String, CachedDataSet> readSnapshot(QFilter source, Long orgId, String snapItem) {
        QFilter filter = source.and(new QFilter("org", "=", orgId)).and(new QFilter("snapitem", "=", snapItem));
        DataSet stored = QueryServiceHelper.queryDataSet("SnapDataHelper.snapshot", "tda_snapdata", "fields,rowsdata",
                filter.toArray(), null);
        if (!stored.hasNext()) {
            return Pair.of(FROM_NOSNAPDATA, null);
        }
        Row snapshot = stored.next();
        String[] fields = snapshot.getString("fields").split(",");
        String[] names = new String[fields.length];
        DataType[] types = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String[] nameType = fields[i].trim().split("\\s+");
            names[i] = nameType[0];
            types[i] = dataType(nameType[1]);
        }
        DataSetBuilder builder = Algo.create("SnapDataHelper.snapshot").createDataSetBuilder(RowMetaFactory.createRowMeta(names, types));
        for (Object storedRow : JSON.parseArray(snapshot.getString("rowsdata"))) {
            JSONArray values = (JSONArray) storedRow;
            Object[] row = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                row[i] = value(values.get(i), types[i]);
            }
            builder.append(row);
        }
        return Pair.of(FROM_SNAPDATA, builder.build().cache(new CacheHint()));
    }

    private static DataType dataType(String name) {
        switch (name) {
            case "IntegerType":
                return DataType.IntegerType;
            case "LongType":
                return DataType.LongType;
            case "BigDecimalType":
                return DataType.BigDecimalType;
            case "DateType":
                return DataType.DateType;
            case "BooleanType":
                return DataType.BooleanType;
            default:
                return DataType.StringType;
        }
    }

    private static Object value(Object json, DataType type) {
        if (json == null) {
            return null;
        }
        if (type == DataType.IntegerType) {
            return Integer.valueOf(json.toString());
        } else if (type == DataType.LongType) {
            return Long.valueOf(json.toString());
        } else if (type == DataType.BigDecimalType) {
            return new java.math.BigDecimal(json.toString());
        } else if (type == DataType.BooleanType) {
            return Boolean.valueOf(json.toString());
        } else if (type == DataType.DateType) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(json.toString());
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return json.toString();
    }
}
