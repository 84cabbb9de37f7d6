/*
 * Base data plugin for decision-analysis reports. query(...) wraps the parent report query in a
 * run log, resolves the snapshot item, then filters, renames total rows, converts amounts and
 * drops all-zero rows in that order, and saves the log in every case. The data(...) entry points
 * turn QFilters into a ReportQueryParam and go straight to queryRealTimeDataSet, skipping those
 * post-processing steps. queryShowSnapDataSet chooses which organisation's snapshot to load. The
 * tdaLog field is shared state: query(...) creates it, and later steps add the snapshot item and
 * the data-source description to it.
 */
package kd.tmc.tda.report.common.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.gbs.plugin.largeboard.api.IDataSnapExecute;
import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.bean.TdaLog;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;
import kd.tmc.tda.common.enums.SnapDataFromEnum;
import kd.tmc.tda.common.model.DecisionAnlsParam;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractDecisionAnlsDataPlugin extends AbstractTmcListDataPlugin implements IDataSnapExecute {
    private static final Log logger = LogFactory.getLog(AbstractDecisionAnlsDataPlugin.class);
    /**
     * Run log for the current query(...) call. initSnapQueryParam and addTdaLogDesc use it without
     * a null check, so it must already be created when they run.
     */
    private TdaLog tdaLog;
    /**
     * Resource project key that updateTotalName passes to ResManager.loadKDString.
     */
    public static final String MODEL = "tmc-tda-report";

    @Override
    public DataSet query(ReportQueryParam queryParam, Object obj) throws Throwable {
        long time = System.currentTimeMillis();
        // The pageid filter item finds the report view, and the view's form id keys both the run
        // log and the saved query parameters.
        String pageId = (String) queryParam.getFilter().getFilterItem("pageid").getValue();
        ReportView view = (ReportView) SessionManager.getCurrent().getViewNoPlugin(pageId);
        tdaLog = SnapDataHelper.createRunLog(view.getFormId());
        SnapDataHelper.saveQueryParam(view.getFormId(), queryParam, this.getClass().getName(), true);
        try {
            //处理快照标识
            initSnapQueryParam(queryParam);
            //查询数据
            DataSet ds = super.query(queryParam, obj);
            //过滤
            ds = filterResultDataSet(ds, queryParam);
            // Runs before amount conversion and zero-row removal, so later steps see the renamed
            // total rows.
            ds = updateTotalName(ds, queryParam);
            //处理金额
            if (!getAmountFields().isEmpty())
                ds = AmountTransHelper.dealRowOtherValue(ds, SnapDataHelper.transQueryParam(queryParam), getAmountFields());
            //去除全部为0的行
            if (!getRemoveAllZoreFields().isEmpty()) {
                // Runs after amount conversion, so the zero test is made on the converted values.
                ds = removeAllZeroRow(ds, getRemoveAllZoreFields());
            }
            return ds;
        } catch (Exception e) {
            //获取堆栈信息，写入日志
            tdaLog.setException(ExceptionUtils.getExceptionStackTraceMessage(e));
            //抛出异常，影响正常业务流程
            throw e;
        } finally {
            // Runs on success and on failure. It expects the orgview item to be set and
            // filter_company to hold at least one organisation, and only the first one is logged.
            DynamicObject orgView = (DynamicObject) queryParam.getFilter().getFilterItem("orgview").getValue();
            tdaLog.setOrgView(orgView.getLong("id"));
            DynamicObjectCollection orgs = (DynamicObjectCollection) queryParam.getFilter().getFilterItem("filter_company").getValue();
            tdaLog.setOrg(orgs.get(0).getLong("id"));
            Long costMs = System.currentTimeMillis() - time;
            tdaLog.setCosttime(costMs);
            // Extra description text that other code put in the thread cache is added to the log
            // description.
            if (ThreadCache.exists("tdalogdesc")) {
                tdaLog.setDesc(tdaLog.getDesc(), (String) ThreadCache.get("tdalogdesc"));
            }
            SnapDataHelper.saveLog(tdaLog);
        }
    }

    /**
     * Clears the snapshot item in the log and marks the source as realtime. The null check covers
     * the data(...) entry points, which can run without query(...) having created the log.
     */
    @Override
    protected DataSet queryRealTimeDataSet(ReportQueryParam queryParam) {
        //设置日志状态
        if (EmptyUtil.isNoEmpty(tdaLog)) {
            tdaLog.setSnapitem(null);
            addTdaLogDesc("realtime");
        }
        // The thread-read context opens with the "qing" key and closes after the parent returns
        // its DataSet.
        try (ThreadReadWriteContext ctx = DB.beginThreadRead("qing")) {
            return super.queryRealTimeDataSet(queryParam);
        }

    }

    /**
     * Single-argument form that hands the work to the subclass's queryDataSet.
     */
    protected DataSet query(ReportQueryParam queryParam) {
        return this.queryDataSet(queryParam);
    }

    @Override
    public DataSet data(String formid, String schemeid, QFilter[] filters) throws Exception {
        logger.info("-----------数据快照取数接口 formid="+formid+"; schemeid="+schemeid);
        //获取分析查询参数
        ReportQueryParam param = this.getQueryParam(formid, schemeid, "query");
        param = this.setQueryParam(param, filters);
        //查询数据
        DataSet ds = this.queryRealTimeDataSet(param);
        logger.info("-----------数据快照取数接口结束 formid="+formid+"; schemeid="+schemeid);
        return ds;
    }

    @Override
    public DataSet data(Map<String, Object> paramMap, QFilter[] filters, Object... args) throws Exception {
        logger.info("-----------反射调用取数接口开始");
        // When no QFilters are given, the parameter map is normalised and turned into QFilters, so
        // both calling styles end in setQueryParam.
        if(EmptyUtil.isEmpty(filters)){
            paramMap = DecisionAnlsParam.getParamMap(paramMap);
            filters = DecisionAnlsParam.mapToQfilter(paramMap);
        }
        //获取分析查询参数
        ReportQueryParam param = new ReportQueryParam();
        param = this.setQueryParam(param, filters);
        //查询数据
        DataSet ds = this.queryRealTimeDataSet(param);
        logger.info("-----------反射调用取数接口结束");
        return ds;
    }

    protected abstract DataSet queryDataSet(ReportQueryParam queryParam);

    /**
     * Picks the snapshot to show. If the selected org is the root of the org view, the snapshots
     * of all second-level orgs are unioned, and the root's own snapshot is used only when none
     * exist. Otherwise superiors are tried from the top down and the first snapshot found wins.
     * Returns null when nothing is found.
     */
    protected CachedDataSet queryShowSnapDataSet(String formid, ReportQueryParam queryParam, String snapItem) {
        Date queryDate = (Date) queryParam.getFilter().getFilterItem("querydate").getValue();
        DynamicObject org = (DynamicObject) queryParam.getFilter().getFilterItem("org").getValue();
        DynamicObject orgView = (DynamicObject) queryParam.getFilter().getFilterItem("orgview").getValue();

        String rootOrgId = TmcOrgDataHelper.getOrgRootId(orgView.getLong("id"));
        // rootOrgId comes back as a String and is parsed to Long before being compared with the
        // selected org id.
        if(EmptyUtil.isNoEmpty(org) && Long.valueOf(rootOrgId).equals(org.getLong("id"))){
            //选择了集团时，优先合并二级组织的数据快照，没有则取集团的
            String from = null;
            DataSet secOrgDataDs = null;
            List<Long> secOrgList = TmcOrgDataHelper.getSecondOrgIdsForCache(orgView.getLong("id"), Long.valueOf(rootOrgId), true);
            if(secOrgList != null && secOrgList.size() > 0){
                for(Long secOrg : secOrgList){
                    Pair<String, CachedDataSet>  ds = SnapDataHelper.createCacheDataSet(formid, secOrg, snapItem, queryDate);
                    if(EmptyUtil.isNoEmpty(ds.getRight())){
                        //如果有组织的快照数据，就一定要获取到数据快照数据
                        DataSet secDs = ds.getRight().toDataSet(Algo.create(createAlgoKey("temp")), false);
                        if(secOrgDataDs == null){
                            secOrgDataDs = secDs;
                        }else{
                            secOrgDataDs = secOrgDataDs.union(secDs);
                        }
                        // Overwritten for each second-level org that has data, so the log records
                        // the source of the last one found.
                        from = ds.getLeft();
                    }
                }
            }
            if(secOrgDataDs != null){
                this.addTdaLogDesc(from);
                // The union is cached under a hint built from the root org, not from any single
                // second-level org.
                return secOrgDataDs.cache(SnapDataHelper.getHint(formid, Long.valueOf(rootOrgId), snapItem));
            }else{
                Pair<String, CachedDataSet>  ds = SnapDataHelper.createCacheDataSet(formid, Long.valueOf(rootOrgId), snapItem, queryDate);
                this.addTdaLogDesc(ds.getLeft());
                return ds.getRight();
            }
        }else{
            //找到最上级有没数据快照
            List<Long> superiorOrgs = TmcOrgDataHelper.getAllSuperiorOrgs(orgView.getString("number"), org.getLong("id"));
            // The selected org is added last, so it is tried only after every superior has no
            // snapshot.
            superiorOrgs.add(org.getLong("id"));
            //从最上级往下找
            for(Long superiorOrg : superiorOrgs){
                Pair<String, CachedDataSet>  ds = SnapDataHelper.createCacheDataSet(formid, superiorOrg, snapItem, queryDate);
                if(ds.getRight() != null){
                    this.addTdaLogDesc(ds.getLeft());
                    return ds.getRight();
                }
            }
        }
        return null;
    }

    /**
     * Maps a source code to its enum display name and adds it to the log description. With an
     * empty description it becomes "X"; with "A" it becomes "A：X", joined by a full-width colon.
     */
    private void addTdaLogDesc(String desc){
        //更新取数逻辑备注
        SnapDataFromEnum from = SnapDataFromEnum.getEnumByValue(desc);
        tdaLog.setDesc(EmptyUtil.isEmpty(tdaLog.getDesc()) ? from.getName() : tdaLog.getDesc() + "：" + from.getName());
    }

    protected String orgField() {
        return "org";
    }

    /**
     * A snapshot is used only when the snapshot item is non-empty; null or empty means realtime
     * data.
     */
    protected boolean isUseDataSnap(String snapItem) {
        return EmptyUtil.isNoEmpty(snapItem);
    }

    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        return ds;
    }

    /**
     * Parses the amountunit filter as a BigDecimal; a non-numeric value throws
     * NumberFormatException.
     */
    private BigDecimal getUnit(ReportQueryParam queryParam) {
        String amountunit = queryParam.getFilter().getString("amountunit");
        return new BigDecimal(amountunit);
    }

    protected Set<String> getAmountFields() {
        return new HashSet<>();
    }

    /**
     * Defaults to the amount fields, so zero-row removal checks the same columns unless a subclass
     * overrides this.
     */
    protected Set<String> getRemoveAllZoreFields() {
        return getAmountFields();
    }

    /**
     * Makes sure a snapItem filter item exists, adding one with a null value when it is missing.
     * It then checks the number against tda_decisanlsversion. An unknown number is set to null in
     * both the parameter and the log, so the query falls back to non-snapshot data.
     */
    protected ReportQueryParam initSnapQueryParam(ReportQueryParam queryParam) {
        String snapItem = null;
        Set<String> props = queryParam.getFilter().getFilterItems().stream().map(v -> v.getPropName()).collect(Collectors.toSet());
        if (props.contains("snapItem")) {
            snapItem = queryParam.getFilter().getFilterItem("snapItem") == null ? null : (String) queryParam.getFilter().getFilterItem("snapItem").getValue();
        } else {
            FilterItemInfo item = new FilterItemInfo("snapItem", null, "=");
            queryParam.getFilter().getFilterItems().add(item);
        }
        //编号为空，默认为非快照数据
        if (EmptyUtil.isNoEmpty(snapItem)) {
            QFilter filter = new QFilter("number", "=", snapItem);
            if (!TmcDataServiceHelper.exists("tda_decisanlsversion", filter.toArray())) {
                snapItem = null;
                queryParam.getFilter().getFilterItem("snapItem").setValue(snapItem);
            }
        }
        tdaLog.setSnapitem(snapItem);
        return queryParam;
    }

    protected QFilter getFilter(ReportQueryParam queryParam) {
        // Expects the org filter value to be a Set<Long> of org ids.
        Set<Long> orgIdSet = (Set<Long>) queryParam.getFilter().getFilterItem("org").getValue();
        return new QFilter("org.id", "in", orgIdSet);
    }


    protected ReportQueryParam getQueryParam(String formid, String schemeid, String batchno) throws Exception {
        return new ReportQueryParam();
    }

    protected ReportQueryParam setQueryParam(ReportQueryParam param, QFilter[] filter) {
        return setFilter(param, filter);
    }

    protected ReportQueryParam setFilter(ReportQueryParam param, QFilter[] filters) {
        try {
            // A conversion failure is only logged, and the parameter as it stood before the call
            // is returned.
            param = DecisionAnlsHelper.tranFilterToParam(param, filters);
        } catch (Exception e) {
            logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return param;
    }

    protected String createAlgoKey(String key){
        // The class name and key are joined with no separator. For example, key "temp" gives
        // "tda-decisanls-algo-" + class name + "temp".
        return "tda-decisanls-algo-" + this.getClass().getName() + key;
    }

    protected JobSession createAlgoxSession(ReportQueryParam queryParam) {
        String pageId = (String)queryParam.getFilter().getFilterItem("pageid").getValue();
        // One AlgoX session name per plugin class and report page.
        return AlgoX.createSession("tda-decisanls-" + this.getClass().getName() + pageId);
    }

    protected DataSetX DbInput(JobSession session, String key, String sql, Object[] params, RowMeta rowMeta) {
        // Reads through the TMC database route, with an input name prefixed like the other AlgoX
        // inputs.
        DbInput input = new DbInput("tda-decisanls-algox-" + this.getClass().getName() + key, DBRouteConst.TMC.getRouteKey(), sql, params, rowMeta);
        return session.fromInput(input);
    }

    protected DataSetX OrmInput(JobSession session, String key, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
        OrmInput input = new OrmInput("tda-decisanls-algox-" + this.getClass().getName() + key, entityName, selectFields, filters, rowMeta);
        return session.fromInput(input);
    }

    //-----------------公共方法-----------------

    /**
     * 去除全部为0或空的行
     *
     * @param dataSet         数据
     * @param fieldNames 字段名
     * @return                去除后的数据
     */
    protected DataSet removeAllZeroRow(DataSet dataSet, Set<String> fieldNames) {
        // The one-element array lets the anonymous filter change the flag. Once any row has a
        // non-zero field, later rows with sumlevel 1 or 2 are kept without checking. Rows at those
        // levels that come before it are tested like normal rows. For field amt, with rows 0, 5
        // and then a subtotal of 0, the result is the rows 5 and the subtotal. Null counts as
        // zero, and the outcome depends on row order.
        String[] dataSetFields = dataSet.getRowMeta().getFieldNames();
        boolean[] containNotAllZeroRow = {false};
        return dataSet.filter(new FilterFunction() {
            @Override
            public boolean test(Row row) {
                if (Arrays.asList(dataSetFields).contains("sumlevel")) {
                    int sumlevel = row.getInteger("sumlevel");
                    if (containNotAllZeroRow[0] && (sumlevel == 1 || sumlevel == 2)) {
                        return true;
                    }
                }
                for (String fieldName : fieldNames) {
                    BigDecimal bigDecimal = row.getBigDecimal(fieldName);
                    if (bigDecimal != null && BigDecimal.ZERO.compareTo(bigDecimal) != 0) {
                        containNotAllZeroRow[0] = true;
                        return true;
                    }
                }
                return false;
            }
        });
    }


    /**
     * Rows with sumlevel 1 or 2 get their name columns set to the company's short name, or its
     * full name if the short name is empty, followed by "-" and the localised total label. For
     * company "Acme" this gives "Acme-" plus that label. Other rows keep their values.
     */
    private DataSet updateTotalName(DataSet dataSet, ReportQueryParam queryParam){
        DynamicObject org = ((DynamicObjectCollection)queryParam.getFilter().getFilterItem("filter_company").getValue()).get(0);
        String orgName = org.getString("simplename");
        if(EmptyUtil.isEmpty(orgName)) orgName = org.getString("name");
        String total = ResManager.loadKDString("合计", "CashDistributionByAreaDataListPlugin_1", MODEL);
        // A quote in the name is doubled so that it stays inside the text literal.
        String caseWhen = "case when sumlevel = 1 or sumlevel = 2 then '" + (orgName + "-" + total).replace("'", "''") +"' else ";
        List<String> fieldNames = Arrays.stream(dataSet.getRowMeta().getFieldNames()).collect(Collectors.toList());
        List<String> names = new ArrayList<String>(Arrays.asList("org_name", "mixorgname", "orgname", "companyname"));
        // Only the candidate name columns that exist in the dataset are updated; if none exist, no
        // fields change.
        names.retainAll(fieldNames);
        List<String> values = new ArrayList<>(names.size());
        for(String name : names){
            values.add(caseWhen + name + " end");
        }

        return dataSet.updateFields(names.toArray(new String[0]), values.toArray(new String[0]));

    }
}
