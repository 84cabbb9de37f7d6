/*
 * Builds the receivable and payable report data sets from the tda_arap_sumbill summary entity and
 * stores ranked customer and supplier records in tda_arap_rptbill. Each public query reads
 * "orgview", "org", "basecurrency" and the query date from the parameter map and resolves the
 * selected org's subordinate orgs. It then either goes through CacheManager or queries directly.
 * The private do* methods select the bill rows, label each bill type with a localized name and
 * convert "amount" into the base currency with AmountTransHelper. On the cached paths, the set for
 * the whole org view is stored once and then filtered down to the selected orgs on every call.
 */
package kd.tmc.tda.report.arap.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.DataSetCacheManagerHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.cache.CacheManager;
import kd.tmc.tda.common.helper.SysParamHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 应收应付Helper
 */
public class ArapDataSetHelper {

    /**
     * Used only for cost timings and the no-cache notice; nothing here logs errors.
     */
    private static final Log logger = LogFactory.getLog(ArapDataSetHelper.class);

    /**
     * Each label loader resolves its localized text on every call, so generated expressions follow
     * the current language rather than a value fixed at class load.
     */
    private static String getInsideStr() {
        return ResManager.loadKDString("内部", "ArapDataSetHelper_1", "tmc-tda-report");
    }

    private static String getOutsideStr() {
        return ResManager.loadKDString("外部", "ArapDataSetHelper_2", "tmc-tda-report");
    }

    private static String getAllsideStr() {
        return ResManager.loadKDString("全部", "ArapDataSetHelper_3", "tmc-tda-report");
    }

    /**
     * The four bill-type labels are spliced as quoted literals into the billname case expression
     * of every summary query.
     */
    private static String getARfinarBillStr() {
        return ResManager.loadKDString("应收账款", "ArapDataSetHelper_4", "tmc-tda-report");
    }

    private static String getCasrecBill() {
        return ResManager.loadKDString("预收账款", "ArapDataSetHelper_5", "tmc-tda-report");
    }

    private static String getApFinapBillStr() {
        return ResManager.loadKDString("应付账款", "ArapDataSetHelper_6", "tmc-tda-report");
    }

    private static String getCasPayBillStr() {
        return ResManager.loadKDString("预付账款", "ArapDataSetHelper_7", "tmc-tda-report");
    }

    /** 处理应收应付的分组字段 */
    private static String[] grouByField = {"billtype", "paymentday", "agingseq", "agingname",
            "currency", "custsupptype", "orgid", "orgname", "simplename", "billname"};

    /**
     * 汇总数据源
     */
    public static DataSet queryArapSummaryData(String algoKey, Map<String, Object> paramMap, int period) {

        // The key holds the org view id, the query date as yyyy-MM-dd, the base currency and the
        // period, so all org selections within one view share one cached set.
        String cacheKey = getCacheKey(paramMap) + "-" + period;
        // The cache is used only when the system flag is on and this particular key is not marked
        // as excluded by DataSetCacheManagerHelper.
        boolean isQueryDataCache = SysParamHelper.getQueryCacheFlag();//是否启用缓存查询
        boolean isNoCache = DataSetCacheManagerHelper.isNoCache(cacheKey);//该缓存key是否不使用缓存
        // The parameter map must hold a DynamicObject under "orgview" and a Long under
        // "basecurrency"; a missing or differently typed entry throws here.
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        Long baseCurrency = (Long) paramMap.get("basecurrency");

        // 启用缓存查询
        if (isQueryDataCache && !isNoCache) {
            // 组织视图下的全部组织ids
            List<Long> allViewOrgs = TmcOrgDataHelper.getAllOrgIdsByViewId(orgViewId);
            // 所选组织下的全部组织ids
            List<Long> orgIdSet = getOrgIds(paramMap);

            // 原始的非过滤的缓存
            DataSet filterDs = CacheManager.getCacheOrElseGet(orgViewId, algoKey, cacheKey,
                    () -> doQueryArapSummaryData(algoKey, period, queryDate, orgViewId, allViewOrgs, baseCurrency))
                    .filter("orgid in orgids", Collections.singletonMap("orgids", orgIdSet));
            // The filter runs on every call, so the cached set stays complete for the view and
            // each caller sees only its own org subtree.
            return filterDs;

        } else {// 不开启缓存查询数据
            // 所选组织下的全部组织ids
            List<Long> allorgids = getOrgIds(paramMap);
            // Without caching, only the selected org and its subordinates are queried, which keeps
            // the query smaller than the whole view.
            DataSet result = doQueryArapSummaryData(algoKey, period, queryDate, orgViewId, allorgids, baseCurrency);
            // The uncached result is still passed through CacheManager under the same key before
            // it is returned.
            result = CacheManager.rebuildCacheDataSet(cacheKey, result);
            return result;
        }
    }

    private static DataSet doQueryArapSummaryData(String algoKey, int period, Date queryDate, Long orgViewId, List<Long> allOrgIds, Long baseCurrency) {
        long start = System.currentTimeMillis();
        // Produces one yyyy-MM value per month before the query date, so period is the number of
        // months covered.
        List<String> paymentdays = getPaymentDays(queryDate, period);
        QFilter qFilter = new QFilter("paymentday", "in", paymentdays);
        qFilter.and("org.id", "in", allOrgIds);
        // The select flattens sumbill entries, so each output row is one entry joined with its
        // header and org. A billtype outside the four listed codes gets a null billname.
        final String SETTLE_FIELD = "billtype, paymentday, agingseq, agingname, entry.currency.id as currency, entry.amount as amount, entry.count as count, entry.custsupptype as custsupptype, "
                + "org.id as orgid, org.name as orgname, org.simplename as simplename," +
                "entry.customer as customerid, entry.customername as customername, entry.supplier as supplierid, entry.suppliername as suppliername," +
                "case when billtype = 'ar_finarbill' then '" + getARfinarBillStr() +
                "' when billtype = 'cas_recbill' then '" + getCasrecBill() +
                "' when billtype = 'ap_finapbill' then '" + getApFinapBillStr() +
                "' when billtype = 'cas_paybill' then '" + getCasPayBillStr() + "' end as billname ";
        DataSet allDs = QueryServiceHelper.queryDataSet("tda-decisanls-algo-" + ArapDataSetHelper.class + ".queryArapSummaryData", "tda_arap_sumbill", SETTLE_FIELD, qFilter.toArray(), null);
        // Converts "amount" into baseCurrency row by row, using each row's "currency" column and
        // rates as of the query date.
        allDs = AmountTransHelper.tranDataSetRate(allDs, orgViewId, baseCurrency, "currency",
                Collections.singleton("amount"), queryDate);
        logger.info("应收应付：" + algoKey + "cost:" + (System.currentTimeMillis() - start));
        return allDs;
    }

    /**
     * 客商数据源
     */
    public static DataSet queryArapCustSuppData(String algoKey, Map<String, Object> paramMap, String custsupptype, String paymentday, String billType) {
        // This path never caches: each call queries the selected org subtree for one month, one
        // bill type and one customer or supplier type.
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        Long baseCurrency = (Long) paramMap.get("basecurrency");
        // 所选组织下的全部组织ids
        List<Long> allorgids = getOrgIds(paramMap);
        return doQueryArapCustSuppData(algoKey, custsupptype, paymentday, billType, queryDate, orgViewId, allorgids, baseCurrency);
    }

    private static DataSet doQueryArapCustSuppData(String algoKey, String custsupptype, String paymentday, String billType, Date queryDate, Long orgViewId, List<Long> allOrgIds, Long baseCurrency) {
        long start = System.currentTimeMillis();
        // Matches exactly one month and one bill type, unlike the period-based summary that takes
        // a list of months.
        QFilter qFilter = new QFilter("paymentday", "=", paymentday);
        qFilter.and("billtype", "=", billType);
        // The value "allside" leaves custsupptype unfiltered, so both inside and outside rows come
        // back together.
        if(!"allside".equals(custsupptype)) {
            qFilter.and("entry.custsupptype", "=", custsupptype);
        }
        qFilter.and("org.id", "in", allOrgIds);
        final String SETTLE_FIELD = "billtype, paymentday, agingseq, agingname, entry.currency.id as currency, entry.amount as amount, entry.count as count, entry.custsupptype as custsupptype, " +
                "org.id as orgid, org.name as orgname, org.simplename as simplename," +
                "entry.customer as customerid, entry.customername as customername, entry.supplier as supplierid, entry.suppliername as suppliername," +
                "case when billtype = 'ar_finarbill' then '" + getARfinarBillStr() +
                "' when billtype = 'cas_recbill' then '" + getCasrecBill() +
                "' when billtype = 'ap_finapbill' then '" + getApFinapBillStr() +
                "' when billtype = 'cas_paybill' then '" + getCasPayBillStr() + "' end as billname ";
        DataSet allDs = QueryServiceHelper.queryDataSet("tda-decisanls-algo-" + ArapDataSetHelper.class + ".queryArapSummaryData", "tda_arap_sumbill", SETTLE_FIELD, qFilter.toArray(), null);
        long currencyStartTime = System.currentTimeMillis();
        // The distinct currency set is cached under a fixed key per org view and algoKey. It is
        // shared with doQueryArapSummaryDataNew and handed to the conversion so rates are loaded
        // for every known currency.
        DataSet allCurrencyDs = CacheManager.getCacheOrElseGet(orgViewId, algoKey, "araphelperallcurrencykey", ArapDataSetHelper::getAllCurrency);
        logger.info("getArapCurrencyCache Cost:" + (System.currentTimeMillis() - currencyStartTime));

        long tranStartTime = System.currentTimeMillis();
        // This overload takes the prepared currency set instead of deriving currencies from allDs
        // itself.
        allDs = AmountTransHelper.tranDataSetRate(allDs, allCurrencyDs, orgViewId, baseCurrency, "currency",
                Collections.singleton("amount"), queryDate);
        logger.info("araptrandatasetrate Cost:" + (System.currentTimeMillis() - tranStartTime));
        logger.info("应收应付Snap：" + algoKey + "cost:" + (System.currentTimeMillis() - start));
        return allDs;
    }

    /**
     * 汇总数据源 new - 页面查询数据
     */
    public static DataSet queryArapSummaryDataNew(String algoKey, Map<String, Object> paramMap, int period, String paymentDay, boolean isCusSup) {

        // Unlike getCacheKey, this key also carries the month and the customer or supplier flag,
        // so each combination is cached separately.
        String cacheKey = getCacheKeyNew(paramMap, paymentDay, isCusSup);
        boolean isQueryDataCache = SysParamHelper.getQueryCacheFlag();//是否启用缓存查询
        boolean isNoCache = DataSetCacheManagerHelper.isNoCache(cacheKey);//该缓存key是否不使用缓存
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        Long baseCurrency = (Long) paramMap.get("basecurrency");

        // 启用缓存查询
        if (isQueryDataCache && !isNoCache) {
            // 组织视图下的全部组织ids
            List<Long> allViewOrgs = TmcOrgDataHelper.getAllOrgIdsByViewId(orgViewId);
            // 所选组织下的全部组织ids
            List<Long> orgIdSet = getOrgIds(paramMap);

            // 原始的非过滤的缓存
            DataSet filterDs = CacheManager.getCacheOrElseGet(orgViewId, algoKey, cacheKey, () ->
                    doQueryArapSummaryDataNew(algoKey, period, queryDate, orgViewId, allViewOrgs, baseCurrency, paymentDay, isCusSup))
                                            .filter("orgid in orgids", Collections.singletonMap("orgids", orgIdSet));
            // As in queryArapSummaryData, the cached set covers the whole view and is narrowed to
            // the selected subtree on each call.
            return filterDs;

        } else {// 不开启缓存查询数据
            // Logs both flags so it is clear whether the system switch or the key exclusion forced
            // the direct query.
            logger.info("queryArapSummaryDataNew no Cache : " + isQueryDataCache + "-" + isNoCache);
            // 所选组织下的全部组织ids
            List<Long> allorgids = getOrgIds(paramMap);
            // Without caching, only the selected subtree is queried for this month.
            DataSet result = doQueryArapSummaryDataNew(algoKey, period, queryDate, orgViewId, allorgids, baseCurrency, paymentDay, isCusSup);
            result = CacheManager.rebuildCacheDataSet(cacheKey, result);
            return result;
        }
    }

    private static DataSet doQueryArapSummaryDataNew(String algoKey, int period, Date queryDate, Long orgViewId, List<Long> allOrgIds, Long baseCurrency, String paymentday, boolean isCusSup) {
        long start = System.currentTimeMillis();
        // Selects a single month, passed in as paymentday, rather than a range of months built
        // from period.
        QFilter qFilter = new QFilter("paymentday", "=", paymentday);
        qFilter.and("org.id", "in", allOrgIds);
        // Includes customer and supplier ids and names, so rows stay at entry level for the
        // customer and supplier views.
        final String SETTLE_FIELD = "billtype, paymentday, agingseq, agingname, entry.currency.id as currency, entry.amount as amount, entry.count as count, entry.custsupptype as custsupptype, "
                + "org.id as orgid, org.name as orgname, org.simplename as simplename," +
                "entry.customer as customerid, entry.customername as customername, entry.supplier as supplierid, entry.suppliername as suppliername," +
                "case when billtype = 'ar_finarbill' then '" + getARfinarBillStr() +
                "' when billtype = 'cas_recbill' then '" + getCasrecBill() +
                "' when billtype = 'ap_finapbill' then '" + getApFinapBillStr() +
                "' when billtype = 'cas_paybill' then '" + getCasPayBillStr() + "' end as billname ";

        // 不查询客商时不需要客商字段
        final String SETTLE_FIELD_NEW = "billtype, paymentday, agingseq, agingname, entry.currency.id as currency, entry.amount as amount, entry.count as count, entry.custsupptype as custsupptype, " +
                "org.id as orgid, org.name as orgname, org.simplename as simplename," +
                "case when billtype = 'ar_finarbill' then '" + getARfinarBillStr() +
                "' when billtype = 'cas_recbill' then '" + getCasrecBill() +
                "' when billtype = 'ap_finapbill' then '" + getApFinapBillStr() +
                "' when billtype = 'cas_paybill' then '" + getCasPayBillStr() + "' end as billname ";

        // The choice of field list follows isCusSup. The shorter list omits the customer and
        // supplier columns, so entries that differ only by customer or supplier become identical
        // rows.
        DataSet allDs = QueryServiceHelper.queryDataSet("tda-decisanls-algo-" + ArapDataSetHelper.class + ".queryArapSummaryData", "tda_arap_sumbill",
                isCusSup ? SETTLE_FIELD : SETTLE_FIELD_NEW, qFilter.toArray(), null);

        // The grouping columns are exactly the aliases of the shorter field list, so identical
        // rows collapse into one. For example, two rows with the same org, currency and aging
        // bucket, with amounts 100 and 50 and counts 1 and 2, become one row with amount 150 and
        // count 3. Currency is a group column, so each sum adds amounts in a single currency
        // before conversion.
        if(!isCusSup) {
            // 汇总相同维度的数据
            allDs = allDs.groupBy(grouByField).sum("amount").sum("count").finish();
        }

        long currencyStartTime = System.currentTimeMillis();
        // This uses the same fixed currency key as doQueryArapCustSuppData, so either method can
        // fill the cache for the other.
        DataSet allCurrencyDs = CacheManager.getCacheOrElseGet(orgViewId, algoKey, "araphelperallcurrencykey", ArapDataSetHelper::getAllCurrency);
        logger.info("getArapCurrencyCache Cost:" + (System.currentTimeMillis() - currencyStartTime));

        long tranStartTime = System.currentTimeMillis();
        // Conversion runs after grouping, so rates are applied to the already reduced row count.
        allDs = AmountTransHelper.tranDataSetRate(allDs, allCurrencyDs, orgViewId, baseCurrency, "currency",
                Collections.singleton("amount"), queryDate);
        logger.info("araptrandatasetrate Cost:" + (System.currentTimeMillis() - tranStartTime));
        logger.info("应收应付New：" + isCusSup + algoKey + "cost:" + (System.currentTimeMillis() - start));
        return allDs;
    }

    private static DataSet getAllCurrency() {
        long currencyStartTime = System.currentTimeMillis();
        // Reads distinct currency ids straight from the entry table through the TMC route, with no
        // org or date condition. That is why a single fixed cache key is enough for it.
        String allCurrencyQuerySql = "select distinct fcurrencyid as currency from t_tda_arap_sumbill_entry";
        DataSet allCurrency = DB.queryDataSet("ArapDataSetHelper.getAllCurrency", DBRouteConst.TMC, allCurrencyQuerySql);
        logger.info("getArapCurrency Cost:" + (System.currentTimeMillis() - currencyStartTime));
        return allCurrency;
    }

    /**
     * 获取当前组织下全部组织
     */
    protected static List<Long> getOrgIds(Map<String, Object> paramMap) {
        // Requires a DynamicObject under "org" as well as "orgview"; the subordinate lookup uses
        // the cache-backed helper.
        Long orgviewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        return TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgviewId, Collections.singletonList(orgId), true);
    }

    /**
     * 获得所有的年月集合
     */
    public static List<String> getPaymentDays(Date queryDate, int period) {
        // The list is ordered oldest month first. If the query date falls in month M and period is
        // 3, the loop runs i = 3, 2, 1 and yields M-3, M-2 and M-1 as yyyy-MM. The query month
        // itself is not included. A period of zero or less returns an empty list, and a period
        // above 12 simply grows the list past its initial capacity.
        List<String> paymentDays = new ArrayList<>(12);
        for (int i = period; i > 0; i--) {
            Date lastMonth = DateUtils.getFirstDateOfAnyMonth(queryDate, -i);
            String yearMonth = DateUtils.formatString(lastMonth, "yyyy-MM");
            paymentDays.add(yearMonth);
        }
        return paymentDays;
    }

    /**
     * 根据客商类修改展示名称：内部、外部、全部
     */
    public static DataSet updateCustsuppTypeAndPaymentDay(DataSet deal) {
        // Replaces the codes inside, outside and allside with localized labels; any other value,
        // including null, becomes null.
        deal = deal.updateField("custsupptype",  "case when custsupptype = 'inside' then '"+ getInsideStr() + "' when custsupptype = 'outside' then '"+ getOutsideStr() +
                "' when custsupptype = 'allside' then '"+ getAllsideStr() + "'  end ");
        return deal;
    }

    /**
     * 联查条件：客商类型、年月
     */
    public static void setParameterFilter(List<String> ids, ReportShowParameter parameter){
        // Only the first id is read, and it must have the form type_month. An empty list or an id
        // without "_" throws an index exception.
        String[] split = ids.get(0).split("_");
        String custSuppType = split[0];
        String paymentDay = split[1];
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("paymentDay", paymentDay);
        customParams.put("custsupptype", custSuppType);
        // Sets a fresh map, so any custom parameters already on the report parameter are replaced
        // rather than merged.
        parameter.setCustomParams(customParams);
    }

    public static String getCacheKey(Map<String, Object> paramMap) {
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        // A null query date would reach the date formatter here; the key is identical for every
        // org in the view.
        return "ArapDataSetHelper-cachekey-" + orgViewId + "-" + DateUtils.formatString(queryDate, "yyyy-MM-dd") + "-" + paramMap.get("basecurrency");
    }

    public static String getCacheKeyNew(Map<String, Object> paramMap, String paymentDay, boolean isCusSup) {
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        // Example layout: view id, date, base currency, month and flag joined by hyphens, ending in
        // true or false from isCusSup.
        return "ArapDataSetHelper-newcache-" + orgViewId + "-" + DateUtils.formatString(queryDate, "yyyy-MM-dd") + "-" + paramMap.get("basecurrency") + "-" + paymentDay + "-" + isCusSup;
    }

    public static QFilter getCustSuppRptFilter(Long orgViewID, Long orgId, String rptType, String paymentDay, String custSuppType){
        // All five conditions are equalities, so one record is expected per view, org, report
        // type, month and customer or supplier type.
        QFilter filter = new QFilter("orgview", "=", orgViewID);
        filter.and("org", "=", orgId);
        filter.and("rpttype", "=", rptType);
        filter.and("paymentday", "=", paymentDay);
        filter.and("custsupptype", "=", custSuppType);
        return filter;
    }

    public static boolean existRecord(Long orgViewID, Long orgId, String rptType, String paymentDay, String custSuppType){
        QFilter filter = getCustSuppRptFilter(orgViewID, orgId, rptType, paymentDay, custSuppType);
        // Lets callers skip rebuilding a record that is already stored for the same five keys.
        return QueryServiceHelper.exists("tda_arap_rptbill", filter.toArray());
    }

    public static DataSet queryCustSupQingDataSet(Long orgViewID, Long orgId, String rptType, String paymentDay, String custSuppType){

        QFilter filter = getCustSuppRptFilter(orgViewID, orgId, rptType, paymentDay, custSuppType);

        // Entry fields are selected, so the set has one row per stored customer or supplier entry,
        // with sortnum giving the saved order.
        return QueryServiceHelper.queryDataSet("tda-decisanls-algo-" + ArapDataSetHelper.class + ".queryCustSupQingDataSet",
                "tda_arap_rptbill", "orgview,org,custsupptype,paymentday,entry.custsuppid custsuppid,entry.custsuppname custsuppname,entry.amount amount,entry.sortnum sortnum",
                filter.toArray(), null);

    }

    public static DataSet queryCustSupListDataSet(Long orgViewID, Long orgId, String rptType, String paymentDay, String custSuppType){

        QFilter filter = getCustSuppRptFilter(orgViewID, orgId, rptType, paymentDay, custSuppType);

        // Same query as queryCustSupQingDataSet plus entry.suborg, which records the subordinate
        // org each list entry belongs to.
        return QueryServiceHelper.queryDataSet("tda-decisanls-algo-" + ArapDataSetHelper.class + ".queryCustSupQingDataSet",
                "tda_arap_rptbill", "orgview,org,custsupptype,paymentday,entry.custsuppid custsuppid,entry.custsuppname custsuppname,entry.amount amount,entry.sortnum sortnum,entry.suborg suborg",
                filter.toArray(), null);

    }

    public static void saveCustSuppQingRecord(Long orgViewID, Long orgId, String rptType, String paymentDay, String custSuppType, DataSet result){
        // A new bill is created on every call; nothing here checks existRecord, so callers decide
        // whether a duplicate is acceptable.
        DynamicObject summarBill = TmcDataServiceHelper.newDynamicObject("tda_arap_rptbill");
        summarBill.set("billstatus", "A");
        summarBill.set("orgview", orgViewID);
        summarBill.set("org", orgId);
        summarBill.set("paymentday", paymentDay);
        summarBill.set("rpttype", rptType);
        summarBill.set("custsupptype", custSuppType);
        // sortnum is incremented before use, so entries are numbered 1 to n in the order rows
        // arrive; the incoming DataSet must already be ranked.
        int sortnum = 0;
        DynamicObjectCollection entrys = summarBill.getDynamicObjectCollection("entry");
        for (Row row : result) {
            sortnum++;
            DynamicObject addNew = entrys.addNew();
            addNew.set("custsuppid", row.getLong("custsuppid"));
            addNew.set("custsuppname", row.getString("custsuppname"));
            // The amount is read through getString and stored on the entry as given.
            addNew.set("amount", row.getString("amount"));
            addNew.set("sortnum", sortnum);
        }
        // An empty result saves nothing, so no empty bill is written. The DataSet is consumed by
        // the loop and cannot be iterated again.
        if(sortnum == 0){
            return;
        }
        SaveServiceHelper.save(new DynamicObject[] {summarBill});
    }

    /**
     * Writes a matrix: every result row, one per subordinate org, yields one entry per ranked
     * customer or supplier plus one "other" entry. fieldNames index 2 is the column prefix for
     * ranked amounts, and index 0 is the column for the remainder.
     */
    public static void saveCustSuppListRecord(Long orgViewID, Long orgId, String rptType, String paymentDay, String custSuppType, DataSet result, Map<String, Pair<Long, String>> topTenCustSupp, List<String> fieldNames){
        DynamicObject summarBill = TmcDataServiceHelper.newDynamicObject("tda_arap_rptbill");
        summarBill.set("billstatus", "A");
        summarBill.set("orgview", orgViewID);
        summarBill.set("org", orgId);
        summarBill.set("paymentday", paymentDay);
        summarBill.set("rpttype", rptType);
        summarBill.set("custsupptype", custSuppType);
        DynamicObjectCollection entrys = summarBill.getDynamicObjectCollection("entry");
        int rownum = 0;
        for (Row row : result) {
            rownum++;
            // The map key does two jobs. Appended to the prefix, it names the amount column; its
            // characters from index 3 onward must parse as an integer, which becomes the sort
            // number. For a four-character key ending in 7, the entry gets sortnum 7 and reads
            // column prefix plus key.
            for (Map.Entry<String, Pair<Long, String>> stringPairEntry : topTenCustSupp.entrySet()) {
                DynamicObject addNew = entrys.addNew();
                addNew.set("custsuppid", stringPairEntry.getValue().getKey());
                addNew.set("custsuppname", stringPairEntry.getValue().getValue());
                addNew.set("amount", row.getBigDecimal(fieldNames.get(2) + stringPairEntry.getKey()));
                addNew.set("suborg", row.getLong("orgid"));
                // A key shorter than three characters, or with a non-numeric tail, throws here and
                // aborts the whole save.
                addNew.set("sortnum", Integer.parseInt(stringPairEntry.getKey().substring(3)));
            }
            DynamicObject addNew = entrys.addNew();
            // The remainder entry always uses id 99, name "other" and sortnum 11, so it sorts
            // after the ranked entries as long as their numbers stay below 11.
            addNew.set("custsuppid", 99L);
            addNew.set("custsuppname", "other");
            addNew.set("amount", row.getBigDecimal(fieldNames.get(0)));
            addNew.set("suborg", row.getLong("orgid"));
            addNew.set("sortnum", 11);
        }
        // An empty result leaves the bill unsaved, matching saveCustSuppQingRecord.
        if(rownum == 0){
            return;
        }
        // All orgs' entries are stored in one bill and saved in a single call.
        SaveServiceHelper.save(new DynamicObject[] {summarBill});
    }

}
