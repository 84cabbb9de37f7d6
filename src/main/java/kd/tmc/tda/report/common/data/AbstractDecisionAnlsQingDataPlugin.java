/*
 * Wraps the Qing analysis data plugin for decision-analysis reports so that every data request is
 * timed and recorded in a run log, and results are filtered and amount-converted the same way for
 * every report. Reports and dashboards reach data through getData or the data-service entry
 * data(Map, QFilter[], Object...), which tries a snapshot first and falls back to subclass queries
 * in real time. initSnapParam builds the global parameters from the parent view, this view or the
 * home page. The linkage methods record the clicked control in the page cache and later open or
 * return the linked report. Subclasses supply amount fields, linked reports, filters and query
 * results through the protected hooks.
 */
package kd.tmc.tda.report.common.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bd.gbs.plugin.largeboard.api.IDataSnapExecute;
import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingLinkageInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.IQingAnalysis;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.util.ExceptionUtils;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.fbp.common.bean.TdaLog;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.qing.data.AbstractQingAnlsDataPlugin;
import kd.tmc.tda.common.enums.SnapDataFromEnum;
import kd.tmc.tda.common.helper.HomeOverviewHelper;
import kd.tmc.tda.common.model.DecisionAnlsParam;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Base for decision-analysis Qing reports; one instance carries the current run log in tdaLog, so
 * the log-writing helpers only work after getData or data has created it for the request.
 */
public abstract class AbstractDecisionAnlsQingDataPlugin extends AbstractQingAnlsDataPlugin implements IDataSnapExecute {
    private static final Log logger = LogFactory.getLog(AbstractDecisionAnlsQingDataPlugin.class);
    /**
     * Page-cache key under which getLinkageInfo stores the clicked control key and
     * fireLinkageShowForm reads it back.
     */
    private static final String CONTROL_KEY = "controlKey";
    /**
     * Run log for the current request; it is replaced at the start of each getData or data call
     * and filled in by queryDataSet, initSnapParam and the data paths.
     */
    private TdaLog tdaLog;
    public static final String TMC_TDA_REPORT = "tmc-tda-report";

    @Override
    public QingData getData(String qingPageId, int start, int limit) {
        long time = System.currentTimeMillis();
        ReportView view = (ReportView) SessionManager.getCurrent().getViewNoPlugin(qingPageId);
        // The log is created before the query runs so that nested calls (queryDataSet,
        // initSnapParam) can add the snapshot item, org and source description to it.
        tdaLog = SnapDataHelper.createRunLog(view.getFormId());
        try {
            return super.getData(qingPageId, start, limit);
        } catch (Exception e) {
            // The stack trace is stored on the log and the exception is rethrown, so callers still
            // see the failure while the finally block still saves the log.
            tdaLog.setException(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw e;
        } finally {
            Long costMs = System.currentTimeMillis() - time;
            tdaLog.setCosttime(costMs);
            // A description left in the thread cache under "tdalogdesc" is passed to the log along
            // with the description already gathered.
            if (ThreadCache.exists("tdalogdesc")) {
                tdaLog.setDesc(tdaLog.getDesc(), (String) ThreadCache.get("tdalogdesc"));
            }
            SnapDataHelper.saveLog(tdaLog);
        }
    }

    /**
     * 获取查询数据
     *
     * @param qingPageId qing 请求 pageId
     * @param filterParam 筛选项参数
     * @param snapItem 快照版本号
     * @param start 分页起始行
     * @param limit 分页大小
     * @return 查询数据结果集
     */

    @Override
    protected DataSet getQueryDataSet(String qingPageId, Map<String, Object> filterParam, String snapItem, int start, int limit) {
        // The parent builds the set (from snapshot or real-time query); it is then filtered,
        // amount-converted and given custom subtotals, in that order.
        DataSet ds = super.getQueryDataSet(qingPageId, filterParam, snapItem, start, limit);
        // 筛选重写点，某些结果筛选项的场景筛选项一些字段不在结果集中显示，需要重写过滤下
        ds = filterResultDataSet(ds, filterParam);
        // 金额类处理：只对有金额类的字段进行处理
        Set<String> amountFields = getAmountFields();
        if (!amountFields.isEmpty()) {
            ds = AmountTransHelper.dealRowOtherValue(ds, filterParam, amountFields);
        }
        // 通过定制化小计合计生成方式处理的hook点
        ds = dealCustomSubTotalDataSet(ds);
        return ds;
    }

    protected void addTdaLogDesc(String desc) {
        // Maps a source code such as "realtime" to its enum display name and appends it; with an
        // existing description "A" the result is "A：" followed by the name, otherwise just the
        // name.
        SnapDataFromEnum from = SnapDataFromEnum.getEnumByValue(desc);
        tdaLog.setDesc(EmptyUtil.isEmpty(tdaLog.getDesc()) ? from.getName() : tdaLog.getDesc() + "：" + from.getName());
    }


    /**
     * Hook for filter fields that are not shown as result columns; the default returns the set
     * unchanged.
     */
    protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> filterParam) {
        return ds;
    }

    /**
     * Hook for custom subtotal and total rows; the default returns the set unchanged.
     */
    protected DataSet dealCustomSubTotalDataSet(DataSet ds) {
        return ds;
    }

    @Override
    protected DataSet queryDataSet(String qingPageId, Map<String, Object> filterParam, int start, int limit) {
        // A real-time query clears any snapshot item already on the log and marks the source as
        // real time; the null check lets this run even when no log was created.
        if (EmptyUtil.isNoEmpty(tdaLog)) {
            tdaLog.setSnapitem(null);
            addTdaLogDesc("realtime");
        }
        // 开启读写分离
        try (ThreadReadWriteContext ctx = DB.beginThreadRead("qing")) {
            return super.queryDataSet(qingPageId, filterParam, start, limit);
        }
    }

    /**
     * hook函数，子类需要重写，对数据结果集进行自定义处理（精度处理）
     *
     * @param columns DataSet字段
     * @param rs      DataSet结果集
     */
    protected void dealRowOtherValue(List<Object[]> columns, Row rs) {
        // 子类可重写，自定处理
    }

    /*
     *
     * 将金额精度调整为2位
     */
    protected Object translateCellDisplay(String field, Object value, Row rs) {
        // Only BigDecimal cells are rounded, half up to two places, so 1.005 becomes 1.01 and
        // 1.004 becomes 1.00; other values pass through unchanged.
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).setScale(2, BigDecimal.ROUND_HALF_UP);
        }
        return value;
    }
    
    /**
     * 金额类字段按需处理，返回需要处理的字段列表
     */
    protected Set<String> getAmountFields() {
        // An empty set means no amount conversion is done in getQueryDataSet or data.
        return new HashSet<>();
    }

    /**
     * 是否从首页刷新，子类可重写，默认否
     */
    protected boolean refreshFromHome() {
        return false;
    }

    /**
     * 参数封装
     *
     * @param paramMap 参数paramMap
     * @return Map
     */
    protected Map initSnapParam(Map paramMap) {
        // 首页刷新直接获取首页结果
        if (refreshFromHome()) {
            // Home-page refresh takes all parameters from HomeOverviewHelper and skips the view
            // lookups below.
            HomeOverviewHelper.getParamMap(paramMap);
        } else {
            // 先判单这个页面的缓存参数
            IFormView parentView = SnapDataHelper.getParantView(getPageCache());
            // The parent view supplies the parameters unless this page's cache marks the search as
            // "hand", in which case this view's own model values are used instead.
            if (EmptyUtil.isNoEmpty(parentView)
                    && (!getPageCache().getAll().containsKey("search") || !"hand".equals(getPageCache().get("search")))) {
                DynamicObject org = (DynamicObject) parentView.getModel().getValue("org");
                paramMap.put("org", org);
                DynamicObject currency = (DynamicObject) parentView.getModel().getValue("currency");
                paramMap.put("currency", currency);
                paramMap.put("amountunit", parentView.getModel().getValue("amountunit"));
                if (EmptyUtil.isNotEmpty(parentView.getPageCache().get("basecurrency"))) {
                    // The base currency is kept in the parent page cache as a string and stored
                    // here as a Long.
                    paramMap.put("basecurrency", Long.valueOf(parentView.getPageCache().get("basecurrency")));
                }
                // A snapshot version found on the parent view overrides orgview, querydate and
                // snapItem with the version's own values.
                DynamicObject set = SnapDataHelper.getSnapVersion(parentView, true);
                if (EmptyUtil.isNoEmpty(set)) {
                    paramMap.put("orgview", set.getDynamicObject("orgview"));
                    paramMap.put("querydate", set.getDate("querydate"));
                    paramMap.put("snapItem", set.getString("number"));
                } else if (EmptyUtil.isNoEmpty(paramMap.get("snapItem"))) {
                    // A snapItem that arrived in paramMap is kept only if a tda_decisanlsversion
                    // record with that number exists; otherwise it is set to null so the query
                    // runs in real time.
                    QFilter filter = new QFilter("number", "=", paramMap.get("snapItem"));
                    if (!TmcDataServiceHelper.exists("tda_decisanlsversion", filter.toArray())) {
                        paramMap.put("snapItem", null);
                    }
                } else {
                    if (EmptyUtil.isNoEmpty(parentView)) {
                        DynamicObject orgView = (DynamicObject) parentView.getModel().getValue("orgview");
                        paramMap.put("orgview", orgView);
                        paramMap.put("currency", currency);
                        paramMap.put("querydate", parentView.getModel().getValue("querydate"));
                    }
                }
            } else {
                try {
                    // Each field is read only when the form's entity defines it, so forms without
                    // orgview, org or currency still work; any other failure is logged at info
                    // level and leaves paramMap partly filled.
                    DataEntityPropertyCollection properties = getView().getModel().getDataEntityType().getProperties();
                    if (properties.containsKey("orgview")) {
                        DynamicObject orgView = (DynamicObject) getView().getModel().getValue("orgview");
                        paramMap.put("orgview", orgView);
                    }
                    if (properties.containsKey("org")) {
                        DynamicObject org = (DynamicObject) getView().getModel().getValue("org");
                        paramMap.put("org", org);
                    }
                    if (properties.containsKey("currency")) {
                        DynamicObject currency = (DynamicObject) getView().getModel().getValue("currency");
                        paramMap.put("currency", currency);
                    }
                } catch (Exception e) {
                    logger.info(e.getMessage(), e);
                }
            }
            // 参数是否初始化完成
            if (paramMap.get("orgview") == null || (!(paramMap.get("orgview") instanceof DynamicObject))) {
                HomeOverviewHelper.getParamMap(paramMap);
            }
        }
        // The resolved snapshot item, org view id and org id are copied onto the run log; this
        // needs tdaLog to have been created first.
        if (paramMap.containsKey("snapItem")) {
            tdaLog.setSnapitem((String) paramMap.get("snapItem"));
        }
        if (paramMap.containsKey("orgview")) {
            tdaLog.setOrgView(((DynamicObject) paramMap.get("orgview")).getLong("id"));
        }
        if (paramMap.containsKey("org")) {
            tdaLog.setOrg(((DynamicObject) paramMap.get("org")).getLong("id"));
        }
        return paramMap;
    }

    protected List<Long> getOrgIds(Map paramMap) {
        // Both orgview and org must be present in paramMap as DynamicObjects; their ids select the
        // subordinate orgs of that org under that view.
        Long orgviewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        return TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgviewId, Collections.singletonList(orgId), true);
    }

    /**
     * 将过滤条件转换为报表查询参数
     */
    protected ReportQueryParam setFilter(ReportQueryParam param, QFilter[] filters) {
        try {
            // If conversion throws, the error is logged at info level and the param passed in is
            // returned unchanged.
            param = DecisionAnlsHelper.tranFilterToParam(param, filters);
        } catch (Exception e) {
            logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return param;
    }

    public List<QingLinkageInfo> getLinkageInfo(String pageId, String ctrKey) {
        List<QingLinkageInfo> result = new ArrayList<QingLinkageInfo>(10);
        List<String> linkReport = getLinkReport();
        // One linkage entry is built per report id from getLinkReport; an empty list yields no
        // linkage targets.
        for (String reportId : linkReport) {
            QingLinkageInfo info = new QingLinkageInfo();
            Map<String, String> formKey = new LinkedHashMap<String, String>(16);
            formKey.put("AppId", TmcAppEnum.TDA.getValue());
            formKey.put("FormId", reportId);
            formKey.put("System", "IERP");
            formKey.put("CtrKey", ctrKey);
            formKey.put("PageId", pageId);
            // The form key is serialized as JSON with AppId, FormId, System, CtrKey and PageId in
            // insertion order, which the LinkedHashMap preserves.
            info.setFormKey(JSONObject.toJSONString(formKey));
            info.setFormDisplayName(EntityMetadataCache.getDataEntityType(reportId).getDisplayName().toString());
            info.setFormPrimaryKey(getFormPrimaryKey(reportId));
            result.add(info);
        }
        // 将控件ID存下来
        this.getView().getPageCache().put(CONTROL_KEY, ctrKey);
        return result;
    }

    @SdkDeprecated
    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        // After the parent handles the linkage, the parent view's query fields are checked; when
        // there is no parent view, no check is made.
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView parentView = SnapDataHelper.getParantView(getPageCache());
        if (parentView != null) {
            DynamicObject orgView = (DynamicObject) parentView.getModel().getValue("orgview");
            DynamicObject org = (DynamicObject) parentView.getModel().getValue("org");
            DynamicObject currency = (DynamicObject) parentView.getModel().getValue("currency");
            Date queryDate = (Date) parentView.getModel().getValue("querydate");
            String amountUnit = (String) parentView.getModel().getValue("amountunit");
            // All five values (org view, org, query date, currency, amount unit) must be filled,
            // otherwise a parameter error asks the user to complete the query information.
            if (EmptyUtil.isAnyoneEmpty(orgView, org, queryDate, currency, amountUnit)) {
                throw new KDBizException(BosErrorCode.paramError, ResManager.loadKDString("请选择完整查询信息。", "AbstractDecisionAnlsQingDataPlugin_3", TMC_TDA_REPORT, new Object[0]));
            }
        }
    }

    protected void fireLinkageShowForm(IFormView view, ReportShowParameter rsp) {
        // A null view or show parameter ends the call without opening anything.
        if (view == null) {
            return;
        }
        if (rsp == null) {
            return;
        }
        // 设置报表联查为新标签页
        rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        IFormView thisView = getView();
        String ctrKey = thisView.getPageCache().get(CONTROL_KEY);
        // Nothing is opened when getLinkageInfo has not stored a control key for this page.
        if (ctrKey != null) {
            Control control = view.getControl(ctrKey);
            // 控件为轻分析控件时直接打开联查页面
            if (control instanceof IQingAnalysis) {
                showForm(view, rsp);
            } else {
                setClientReturnData(view, rsp, thisView);
            }
        }
    }

    /**
     * 创建视图
     *
     * @param view 当前视图
     * @param rsp  视图参数
     */
    private void showForm(IFormView view, ReportShowParameter rsp) {
        // When linked from a home page, the "home" flag is set and, for a bos_card_qing view, the
        // app id is forced to TDA before the form is shown.
        if (isLinkFromHome(view)) {
            rsp.getCustomParams().put("home", Boolean.TRUE);
            if (view instanceof FormView) {
                if ("bos_card_qing".equals(((FormView) view).getFormId())) {
                    rsp.setAppId(TmcAppEnum.TDA.getValue());
                }
            }
        }
        view.showForm(rsp);
    }

    /**
     * 返回数据至前端
     *
     * @param view     当前视图
     * @param rsp      视图参数
     * @param thisView 调用视图
     */
    private void setClientReturnData(IFormView view, ReportShowParameter rsp, IFormView thisView) {
        // Same home-page marking as showForm, but the parameter is serialized to JSON and handed
        // back to the client rather than opened here.
        if (isLinkFromHome(view)) {
            rsp.getCustomParams().put("home", Boolean.TRUE);
            if (view instanceof FormView) {
                if ("bos_card_qing".equals(((FormView) view).getFormId())) {
                    rsp.setAppId(TmcAppEnum.TDA.getValue());
                }
            }
        }
        thisView.setClientReturnData(ReportShowParameter.toJsonString(rsp));
    }

    /**
     * 查询联查条件的来源视图是否为首页等
     *
     * @param view 当前视图
     * @return 是否为首页等
     */
    private boolean isLinkFromHome(IFormView view) {
        // The view is treated as a FormView; visualisation and theme-configuration forms are never
        // counted as home, whatever their parent is.
        String formId = ((FormView) view).getFormId();
        if ("tda_decisanlsresvisual".equals(formId) || "tda_decisanlsresvisual_bl".equals(formId) ||
                "tda_configtheme".equals(formId) || "tda_configtheme_bl".equals(formId) ||
                "tda_resvisual_new".equals(formId)) {
            return false;
        } else {
            IFormView parentView = view.getParentView();
            // Otherwise the link counts as coming from home only when the parent view is
            // pc_main_console, tda_overview or tda_apphome.
            if (parentView != null && parentView instanceof FormView) {
                String parentViewFormId = ((FormView) parentView).getFormId();
                return "pc_main_console".equals(parentViewFormId) ||
                        "tda_overview".equals(parentViewFormId) ||
                        "tda_apphome".equals(parentViewFormId);
            }
            return false;
        }
    }

    /**
     * 获取数据快照取数的报表查询参数，子类可重写
     */
    protected ReportQueryParam getQueryParam(String formid, String schemeid, String batchno) {
        // Default snapshot query parameter is empty; subclasses can fill it from formid, schemeid
        // and batchno.
        return new ReportQueryParam();
    }

    /**
     * 设置需要联查的报表
     */
    protected List<String> getLinkReport() {
        // Default is no linked reports, which makes getLinkageInfo return an empty list and
        // getShowFormId return "".
        return Collections.emptyList();
    }

    public String getShowFormId() {
        // Returns the first linked report id, or "" when getLinkReport returns null or an empty
        // list.
        return Optional.ofNullable(getLinkReport()).filter(EmptyUtil::isNoEmpty).map(r -> r.get(0)).orElse("");
    }


    /**
     * 重写该方法以实现自定义参数透传
     */
    public void updateShowFormParam(FormShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        // 重置为filterMap参数
        paramMap = DecisionAnlsParam.getParamMap(paramMap);
        param.getCustomParams().putAll(paramMap);
        if (param instanceof ReportShowParameter) {
            updateShowParam((ReportShowParameter) param, clickArgs, pageCache, paramMap);
        }
    }

    /**
     * 透传与customfilter无关的自定义参数--通过paramMap
     *
     * @param param     参数
     * @param clickArgs 点击事件联查的信息
     * @param pageCache 父类参数
     * @param paramMap  客观参数
     */
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
    }

    /**
     * 补充主键
     */
    protected String getFormPrimaryKey(String reportId) {
        // Default is no primary key for the linked form.
        return null;
    }

    /**
     * 创建算子Key
     * 如果一个业务类需要创建多类型的算子的话。
     */
    protected String createAlgoKey(String key) {
        // The key is the prefix, the class name and the given key joined without a separator, e.g.
        // key "sum" gives "tda-decisanls-algo-" + class name + "sum".
        return "tda-decisanls-algo-" + this.getClass().getName() + key;
    }

    /**
     * 创建AlgoX的算子Session
     */
    protected JobSession createAlgoxSession(ReportQueryParam queryParam) {
        // The query parameter must carry a "pageid" filter item; the session name combines the
        // class name and page id so each page of each report gets its own session.
        String pageId = (String) queryParam.getFilter().getFilterItem("pageid").getValue();
        return AlgoX.createSession("tda-decisanls-" + this.getClass().getName() + pageId);
    }

    protected DataSetX DbInput(JobSession session, String key, String sql, Object[] params, RowMeta rowMeta) {
        // Input names follow the same prefix, class name and key pattern, and SQL inputs always
        // use the TMC database route.
        DbInput input = new DbInput("tda-decisanls-algox-" + this.getClass().getName() + key, DBRouteConst.TMC.getRouteKey(), sql, params, rowMeta);
        return session.fromInput(input);
    }

    protected DataSetX OrmInput(JobSession session, String key, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
        // ORM input reading selectFields of entityName with the given filters and row meta, named
        // like DbInput.
        OrmInput input = new OrmInput("tda-decisanls-algox-" + this.getClass().getName() + key, entityName, selectFields, filters, rowMeta);
        return session.fromInput(input);
    }

    /**
     * 点击事件联查，获取联查条件中指定条件的key（联查到指定高级表格的高级表格对数据过滤要求的key）
     * @param clickArgs 点击事件联查的信息
     * @param key clickArgs中查询条件通用的col字段去获取（自定义字段就是自定义字段名称、内置字段就是内置字段的_ID结尾的编码，如：org_id）
     * @param defaultKey 什么都取不到时的默认key
     * @return 匹配到的key，否则为defaultKey
     */
    public String getSelectKey(JSONObject clickArgs, String key, String defaultKey) {
        // Scans "selectFilter" entries in order and returns the "key" of the first whose "col"
        // equals key; e.g. [{col:"org_id", key:"org"}] with key "org_id" gives "org".
        JSONArray jsonArray = (JSONArray) clickArgs.get("selectFilter");
        if (jsonArray != null) {
            for (Object o : jsonArray) {
                JSONObject jsonObject = (JSONObject) o;
                String col = jsonObject.getString("col");
                if (key.equals(col)) {
                    return jsonObject.getString("key");
                }
            }
        }
        // Returned when selectFilter is absent or no entry matches.
        return defaultKey;
    }

    /**
     * 智能分析中的取数接口
     *
     * @param paramMap     filtermap 获取全局过滤条件
     * @param filters      QFilter 使用filtermap，转化成qlist 的类型 有些公共函数需要qfilter
     * @param queryParam   可变参数
     *                     index=0 传参Long dataService 数据服务id
     */
    @Override
    public DataSet data(Map<String, Object> paramMap, QFilter[] filters, Object... queryParam) throws Exception {
        // The first variable argument must be the data service id as a Long; it identifies both
        // the run log and the snapshot to read.
        Long dataService = ((Long) queryParam[0]);
        // A fresh run log is created per data-service call, replacing any log left from an earlier
        // request.
        tdaLog = SnapDataHelper.createDataServiceRunLog(dataService);
        // Timed with nanoTime; the finally block converts to milliseconds, so 2,500,000 ns is
        // logged as 2 ms.
        long time = System.nanoTime();
        DataSet bizDs = null;
        try {
            // 直接调用
            if (EmptyUtil.isEmpty(filters)) {
                paramMap = DecisionAnlsParam.getParamMap(paramMap);
                filters = DecisionAnlsParam.mapToQfilter(paramMap);
            }
            String snapItem = (String) paramMap.get("snapItem");
            // 存在快照
            if (EmptyUtil.isNotEmpty(snapItem)) {
                // The snapshot number is put into the thread cache under "bathno" before querying
                // the snapshot.
                ThreadCache.put("bathno", snapItem);
                tdaLog.setSnapitem(snapItem);
                logger.info("-----------大屏看板执行快照数据查询-----------");
                if (paramMap.containsKey("orgview")) {
                    tdaLog.setOrgView(((DynamicObject) paramMap.get("orgview")).getLong("id"));
                }
                if (paramMap.containsKey("org")) {
                    tdaLog.setOrg(((DynamicObject) paramMap.get("org")).getLong("id"));
                }
                // A null result means no snapshot data was found, and the code below falls back to
                // a real-time query.
                bizDs = querySnapDataSet(dataService, paramMap, snapItem);
            }
            SnapDataFromEnum from = SnapDataFromEnum.getEnumByValue("realtime");
            // 无快照数据时实时取数
            if (bizDs == null) {
                logger.info("-----------反射调用取数接口开始");
                tdaLog.setSnapitem(null);
                // Real-time path: filters become a report query parameter, then a plain map that
                // getDataSetResult, implemented by subclasses, uses to produce the set.
                ReportQueryParam param = new ReportQueryParam();
                param = setFilter(param, filters);
                // 实时取数
                Map<String, Object> realQueryParam = SnapDataHelper.transQueryParam(param);
                if (paramMap.containsKey("orgview")) {
                    tdaLog.setOrgView(((DynamicObject) paramMap.get("orgview")).getLong("id"));
                }
                if (paramMap.containsKey("org")) {
                    tdaLog.setOrg(((DynamicObject) paramMap.get("org")).getLong("id"));
                }
                // 子类实现自定义的取数接口
                bizDs = getDataSetResult(realQueryParam);
                // 否则从快照中取数
            } else {
                from = SnapDataFromEnum.getEnumByValue("snapdata");
            }
            // The source name (real time or snapshot data) is appended to any existing description
            // with the "：" separator.
            tdaLog.setDesc(EmptyUtil.isEmpty(tdaLog.getDesc()) ? from.getName() : tdaLog.getDesc() + "：" + from.getName());
            // 快照执行时直接返回原始结果集
            if ("true".equals(ThreadCache.get("isSnapExcute"))) {
                return bizDs;
            }
            // 筛选重写点，某些结果筛选项的场景筛选项一些字段不在结果集中显示，需要重写过滤下
            bizDs = filterResultDataSet(bizDs, paramMap);
            // 金额类处理
            Set<String> amountFields = getAmountFields();
            if (EmptyUtil.isNoEmpty(amountFields)) {
                bizDs = AmountTransHelper.dealRowOtherValue(bizDs, paramMap, amountFields);
            }
        } catch (Exception e) {
            // Exceptions are logged and recorded on the run log, then rethrown to the caller.
            tdaLog.setException(ExceptionUtils.getExceptionStackTraceMessage(e));
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw e;
        } catch (Throwable throwable) {
            // Errors other than Exception are recorded as the JSON form of their stack trace.
            tdaLog.setException(JSON.toJSONString(throwable.getStackTrace()));
            logger.error(JSON.toJSONString(throwable.getStackTrace()));
            throw throwable;
        } finally {
            Long costMs = (System.nanoTime() - time) / 1000 / 1000;
            if (EmptyUtil.isNoEmpty(tdaLog)) {
                tdaLog.setCosttime(costMs);
                if (ThreadCache.exists("tdalogdesc")) {
                    // Unlike getData, a thread-cached "tdalogdesc" here replaces the gathered
                    // description instead of being combined with it.
                    tdaLog.setDesc((String) ThreadCache.get("tdalogdesc"));
                }
                // A failed call is rethrown and does not reach the save below, so its log is saved here.
                if (tdaLog.getException() != null) {
                    SnapDataHelper.saveLog(tdaLog);
                }
            }
        }
        // The log of a call that succeeds is saved only on paths that reach this point.
        SnapDataHelper.saveLog(tdaLog);
        return bizDs;
    }

    /**
     * 数据快照取数接口，实时查询报表数据
     *
     * @param formid   formid
     * @param schemeid schmeid
     * @param filters  过滤
     */
    @Override
    public DataSet data(String formid, String schemeid, QFilter[] filters) throws Exception {
        logger.info("-----------数据快照取数接口 formid=" + formid + "; schemeid=" + schemeid);
        // Snapshot-generation entry: the subclass's query parameter for this form and scheme
        // (batch "query") is combined with the filters and queried in real time.
        ReportQueryParam param = getQueryParam(formid, schemeid, "query");
        param = setFilter(param, filters);
        DataSet ds = getDataSetResult(SnapDataHelper.transQueryParam(param));
        logger.info("-----------数据快照取数接口结束 formid=" + formid + "; schemeid=" + schemeid);
        return ds;
    }


    /**
     * 查询快照取数
     *
     * @param dataServiceId 数据服务id
     * @param paramMap      参数
     * @param snapItem      快照版本号
     * @return 快照结果集，无快照数据时为null
     */
    public static DataSet querySnapDataSet(Long dataServiceId, Map<String, Object> paramMap, String snapItem) {
        // Times the snapshot lookup for the log message below.
        long beginTime = System.currentTimeMillis();
        long endTime = 0;
        logger.info("-----------dataService:" + dataServiceId + "-----------");
        //快照取数
        //获取快照结果集
        DynamicObject org = null;
        Date queryDate = null;
        Pair<String, CachedDataSet> cacheData = null;
        if (paramMap.containsKey("org")) {
            org = ((DynamicObject) paramMap.get("org"));
        }
        if (paramMap.containsKey("querydate")) {
            queryDate = (Date) paramMap.get("querydate");
        }
        // Without an org in paramMap, org id 0 is passed to the snapshot cache lookup; a missing
        // querydate stays null.
        cacheData = SnapDataHelper.createCacheDataSet(dataServiceId, org != null ? org.getLong("id") : 0L, snapItem, queryDate);
        CachedDataSet ds = cacheData.getRight();
        // No cached snapshot data means null is returned, which data() treats as the signal to
        // query in real time.
        if (ds == null) {
            return null;
        }
        TdaLog tdaLog = SnapDataHelper.createDataServiceRunLog(dataServiceId);
        if (paramMap.containsKey("orgview")) {
            tdaLog.setOrgView(((DynamicObject) paramMap.get("orgview")).getLong("id"));
        }
        if (paramMap.containsKey("org")) {
            tdaLog.setOrg(((DynamicObject) paramMap.get("org")).getLong("id"));
        }
        tdaLog.setSnapitem(snapItem);
        // The separate log object built here is marked with the snapshot item and the
        // snapshot-data source name.
        SnapDataFromEnum from = SnapDataFromEnum.getEnumByValue("snapdata");
        tdaLog.setDesc(EmptyUtil.isEmpty(tdaLog.getDesc()) ? from.getName() : tdaLog.getDesc() + "：" + from.getName());
        endTime = System.currentTimeMillis();
        logger.info("-----------dataService:" + dataServiceId + "; 耗时：" + (endTime - beginTime) + "ms" + "-----------");
        // The cached snapshot rows are turned back into a DataSet through an Algo instance for the
        // caller.
        return ds.toDataSet(Algo.create("LargeBoradquerySnapDataSet"), false);
    }
}
