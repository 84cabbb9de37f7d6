/*
 * Builds the table behind a synthesis analysis Qing chart, with one row per project and the
 * current month, last month, domestic, foreign, budget and change figures as display text.
 * getDataSet takes a distributed lock per org view, org and month, and then reads stored summary
 * rows for the query month and the three months before it. If the query month has no stored rows,
 * it asks SynthsisSumDataHelper to refresh them and reads again. loadRptSumDataFromDB picks one
 * month and routes each row by project type to an entry builder. The amount builders convert
 * currency through tranRate and getRate, which share the per-instance rateCache, and then divide
 * by the amount unit.
 */
package kd.tmc.tda.report.synthesis.qing.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sdk.tmc.tda.extpoint.synthesis.ISynthesisLoadDataInterface;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.SynthesisProjectEnum;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.common.helper.SynthsisSumDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * Qing data plugin whose getColumnItems and getDataSet must agree on the twelve output columns and
 * their order.
 */
public class SynthesisDiagramTableDataPlugin extends AbstractDecisionAnlsQingDataPlugin {
    private static final Log logger = LogFactory.getLog(SynthesisDiagramTableDataPlugin.class);
    /**
     * Column names of the built DataSet, kept parallel to newDataTypes and in the same order as
     * the values appended in getDataSet and the captions in getColumnItems.
     */
    private static String[] newFieldNames = { "project", "currmonthtotal", "lastmonthtotal", "currmonthdomestic",
            "lastmonthdomestic", "currmonthforeign", "lastmonthforeign", "budget", "relbudget", "changeamt",
            "changerate","bizdate" };
    /**
     * Every figure column is StringType because entries hold formatted text such as "12.50%" or
     * "--"; only the last column, bizdate, holds a real Date.
     */
    private static DataType[] newDataTypes = { DataType.StringType, DataType.StringType, DataType.StringType,
            DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType,
            DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType,DataType.DateType };
    
    /**
     * Exchange rates already looked up, kept for the life of this plugin instance so repeated
     * conversions in one report do not call the rate service again.
     */
    private Map<String, BigDecimal> rateCache = new HashMap<>(16);

    /**
     * Declares the Qing columns, each as {field key, localized caption, Qing field type number,
     * false}; keys and order mirror newFieldNames.
     */
    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<Object[]>();
        field.add(new Object[] { "project", ResManager.loadKDString("项目", "SynthesisDiagramTableDataPlugin_0",
                "tmc-tda-report"), QingFieldType.String.toNumber(), false });

        field.add(new Object[] { "currmonthtotal", ResManager.loadKDString("本月合计", "SynthesisDiagramTableDataPlugin_1",
                "tmc-tda-report"), QingFieldType.String.toNumber(), false });

        field.add(new Object[] { "lastmonthtotal", ResManager.loadKDString("上月合计", "SynthesisDiagramTableDataPlugin_2",
                "tmc-tda-report"), QingFieldType.String.toNumber(), false });

        field.add(new Object[] { "currmonthdomestic", ResManager.loadKDString("本月境内", "SynthesisDiagramTableDataPlugin_3",
                "tmc-tda-report"), QingFieldType.String.toNumber(), false });

        field.add(new Object[] { "lastmonthdomestic", ResManager.loadKDString("上月境内", "SynthesisDiagramTableDataPlugin_4",
                "tmc-tda-report"), QingFieldType.String.toNumber(), false });

        field.add(new Object[] { "currmonthforeign", ResManager.loadKDString("本月境外", "SynthesisDiagramTableDataPlugin_5",
                "tmc-tda-report"), QingFieldType.String.toNumber(), false });

        field.add(new Object[] { "lastmonthforeign", ResManager.loadKDString("上月境外", "SynthesisDiagramTableDataPlugin_6",
                "tmc-tda-report"), QingFieldType.String.toNumber(), false });

        field.add(new Object[] { "budget", ResManager.loadKDString("预算", "SynthesisDiagramTableDataPlugin_7",
                "tmc-tda-report"), QingFieldType.String.toNumber(), false });

        field.add(new Object[] { "relbudget", ResManager.loadKDString("较预算", "SynthesisDiagramTableDataPlugin_8",
                "tmc-tda-report"), QingFieldType.String.toNumber(), false });

        field.add(new Object[] { "changeamt", ResManager.loadKDString("变化额", "SynthesisDiagramTableDataPlugin_9",
                "tmc-tda-report"), QingFieldType.String.toNumber(), false });

        field.add(new Object[] { "changerate", ResManager.loadKDString("变化率", "SynthesisDiagramTableDataPlugin_10",
                "tmc-tda-report"), QingFieldType.String.toNumber(), false });
        
        field.add(new Object[] { "bizdate", ResManager.loadKDString("日期", "SynthesisDiagramTableDataPlugin_11",
                "tmc-tda-report"), QingFieldType.Date.toNumber(), false });

        return field;
    }

    /**
     * Reads orgview, org, currency and amountunit from paramMap, so all four must be present; a
     * missing org view or org fails when the lock key is built.
     */
    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        long startTime = System.currentTimeMillis();
        DynamicObject orgView = (DynamicObject)paramMap.get("orgview");
        DynamicObject org = (DynamicObject)paramMap.get("org");
        DynamicObject currency = (DynamicObject)paramMap.get("currency");
        String amountUnit = (String)paramMap.get("amountunit");
        // The query date goes through fixQueryDate, so the same adjusted date drives the lock key,
        // the month comparison and the loaders.
        Date queryDate = DecisionCommonHelper.fixQueryDate(DecisionAnlsHelper.getQueryDate(paramMap));
        // Stays empty when the lock is not obtained, and the caller then receives a DataSet with
        // no rows; an error while loading is logged and rethrown.
        List<Map<String, Object>> list = Collections.EMPTY_LIST;
        Date bizDate = null;
        
        // The lock covers one org view, one org and one calendar month, using the month's first
        // day as yyyy-MM-dd, so concurrent requests for the same month cannot refresh the stored
        // summary twice.
        String lockKey = orgView.getLong("id")+"-"+org.getLong("id")+"-"+DateUtils.formatString(DateUtils.getFirstDayOfMonth(queryDate), "yyyy-MM-dd");
        DLock dLock = DLock.create(lockKey);
        // Waits up to 60000 ms for the lock; on timeout no data is loaded and only a log line is
        // written.
        if (dLock.tryLock(60000)){
            logger.info("【综合分析】获取分布式锁成功 lock key :" + lockKey);
            try {
                // Rows are ordered by sort and then by bizdate descending, so element 0 is the row
                // with the lowest sort value and the latest month stored for it.
                DynamicObject[] existSumData = getExistSumData(orgView, org, queryDate);
                Date curyyMM = DateUtils.getFirstDateOfAnyMonth(queryDate, 0);
                // Stored data for the query month is read directly; if only earlier months are
                // stored, or nothing is stored, the summary is regenerated first through
                // loadRptSumDataFromPlugin.
                if (EmptyUtil.isNoEmpty(existSumData)) {
                    bizDate = existSumData[0].getDate("bizdate");
                    if (curyyMM.equals(bizDate)) {
                        list = loadRptSumDataFromDB(orgView, org, queryDate, currency, amountUnit, existSumData);
                    } else {
                        //之前数据
                        list = loadRptSumDataFromPlugin(orgView, org, queryDate, currency, amountUnit, curyyMM);
                    }
                } else {
                    long createStartTime = System.currentTimeMillis();
                    list = loadRptSumDataFromPlugin(orgView, org, queryDate, currency, amountUnit, curyyMM);
                    logger.info("综合分析创建数据总耗时：" + (System.currentTimeMillis() - createStartTime));
                }
            }catch (Exception e){
                logger.error("【综合分析】取数时错误 lock key: "+ lockKey + " 错误信息：" + e);
                throw e;
            }finally {
                dLock.unlock();
            }
        }else{
            logger.info("【综合分析】获取分布式锁失败 lock key :" + lockKey);
            list = Collections.EMPTY_LIST;
        }

        RowMeta builderMeta = RowMetaFactory.createRowMeta(newFieldNames, newDataTypes);
        DataSetBuilder builder =
                Algo.create("SynthesisDiagramTableDataPlugin.createDataSet").createDataSetBuilder(builderMeta);
        // Copies each entry into a row in newFieldNames order; keys an entry never set, such as
        // budget on some project types, become null cells.
        for (Map<String, Object> row : list) {
            List<Object> appendRow = new ArrayList<>(newFieldNames.length);
            appendRow.add(row.get("project"));
            appendRow.add(row.get("currmonthtotal"));
            appendRow.add(row.get("lastmonthtotal"));
            appendRow.add(row.get("currmonthdomestic"));
            appendRow.add(row.get("lastmonthdomestic"));
            appendRow.add(row.get("currmonthforeign"));
            appendRow.add(row.get("lastmonthforeign"));
            appendRow.add(row.get("budget"));
            appendRow.add(row.get("relbudget"));
            appendRow.add(row.get("changeamt"));
            appendRow.add(row.get("changerate"));
            // The stored month that loadRptSumDataFromDB took the row's figures from.
            appendRow.add(row.get("bizdate"));
            builder.append(appendRow.toArray());
        }
        DataSet result = builder.build();
        if (result == null){
            logger.info("综合分析取数为空");
        }
        logger.info("综合分析取数总耗时："+(System.currentTimeMillis()-startTime));
        return result;
    }
    
    /**
     * Loads stored summary rows for the org view and org, only in the org view's base currency and
     * only for the four month starts from getfirstDayOfMonthsByQueryDate. Amounts are therefore
     * always stored in base currency and converted later by tranRate.
     */
    private DynamicObject[] getExistSumData(DynamicObject orgView, DynamicObject org, Date queryDate){
        QFilter orgViewFilter = new QFilter("orgview.id", "=", orgView.getPkValue());
        QFilter orgFilter = new QFilter("org.id", "=", org.getPkValue());
        Long baseCurrencyId = AmountTransHelper.getBaseCurrency(orgView.getLong("id"));
        QFilter currencyFilter = new QFilter("currency.id", "=", baseCurrencyId);
        List<Date> firstDayOfMonthList = getfirstDayOfMonthsByQueryDate(queryDate);
        QFilter dateFilter = new QFilter("bizdate", "in", firstDayOfMonthList);
        return TmcDataServiceHelper.load("tda_synthesissumdata", "bizdate,currency,project,currmonthtotal,lastmonthtotal,currmonthdomestic,lastmonthdomestic,currmonthforeign,lastmonthforeign,budget,relbudget,changeamt,changerate,sort", new QFilter[]{orgViewFilter, orgFilter, currencyFilter,dateFilter}, "sort,bizdate desc");
    }

    /**
     * Returns the first day of the query month and of each of the three months before it. For a
     * query in month M, the list is the first days of M, M-1, M-2 and M-3.
     */
    private List<Date> getfirstDayOfMonthsByQueryDate(Date queryDate) {
        List<Date> firstDayOfMonthList = new ArrayList<>(4);
        for (int i = 0; i <= 3; i++) {
            firstDayOfMonthList.add(DateUtils.getFirstDateOfAnyMonth(queryDate, -i));
        }
        return firstDayOfMonthList;
    }
    
    /**
     * Regenerates the stored summary only when the month start is before now, so a future month is
     * never refreshed and only what is already stored is read back. The reload is done through
     * getExistSumData because the refresh writes to the store and returns nothing here.
     */
    private List<Map<String, Object>> loadRptSumDataFromPlugin(DynamicObject orgView, DynamicObject org, Date queryDate, DynamicObject currency, String amountUnit, Date curyyMM) {
        if (curyyMM.before(new Date())) {
            SynthsisSumDataHelper sumDataHelper = new SynthsisSumDataHelper(orgView, org, null, queryDate);
            sumDataHelper.refreshSumData();
        }
        DynamicObject[] existSumData = getExistSumData(orgView, org, queryDate);
        return loadRptSumDataFromDB(orgView, org, queryDate, currency, amountUnit, existSumData);
    }
    
    /**
     * Chooses one stored month and turns its rows into display entries. The first loop picks the
     * month from the ADR project, and the second keeps only rows of that month.
     */
    private List<Map<String, Object>> loadRptSumDataFromDB(DynamicObject orgView, DynamicObject org, Date queryDate, DynamicObject currency, String amountUnit, DynamicObject[] existSumData){
        // If no ADR row exists, the adjusted query date is kept as the month to match.
        Date bizDate = queryDate;
        //ADR 项目如果本月合计全为0
        for (DynamicObject sumData : existSumData) {
            String project = sumData.getString("project");
            SynthesisProjectEnum projectEnum = SynthesisProjectEnum.getEnumByValue(project);
            if (SynthesisProjectEnum.ADR == projectEnum) {
                BigDecimal adrBigDecimal = sumData.getBigDecimal("currmonthtotal").multiply(Constants.ONE_HUNDRED).setScale(2, RoundingMode.HALF_UP);
                if (adrBigDecimal.compareTo(BigDecimal.ZERO) != 0) {
                    bizDate = sumData.getDate("bizdate");
                    break;
                } else {
                    // A zero ADR resets the choice, so if every ADR month is zero, bizDate ends as
                    // null and the next loop falls back to a later row's month.
                    bizDate = null;
                }
            }
        }
        List<Map<String, Object>> synthesisEntryList = new ArrayList<>(10);
        for (DynamicObject sumData : existSumData) {
            // Falls back to the month of the first row in sort order when the ADR scan left no
            // month.
            if (bizDate == null) {
                bizDate = sumData.getDate("bizdate");
            }
            
            // Only rows of the chosen month produce entries, so each project appears at most once
            // when the store holds one row per project per month.
            if (bizDate.compareTo(sumData.getDate("bizdate")) == 0) {
                String project = sumData.getString("project");
                Long sumCurrencyId = sumData.getDynamicObject("currency").getLong("id");
                SynthesisProjectEnum projectEnum = SynthesisProjectEnum.getEnumByValue(project);
                // Projects are routed by kind: FD and IDA are converted amounts, with budget
                // columns only for IDA. PR and FC are stored percentages. NA and EA are converted
                // totals without a domestic or foreign split. ADR, IDR and IDER are ratios shown
                // as percentages. Other projects add no row.
                switch (projectEnum) {
                    case FD: {
                        synthesisEntryList.add(createFundEntry(sumData, sumCurrencyId, false, orgView, queryDate, currency, amountUnit));
                        break;
                    }
                    case PR:
                    case FC: {
                        synthesisEntryList.add(createProfitRateEntry(sumData));
                        break;
                    }
                    case IDA: {
                        synthesisEntryList.add(createFundEntry(sumData, sumCurrencyId, true, orgView, queryDate, currency, amountUnit));
                        break;
                    }
                    case NA:
                    case EA:
                        synthesisEntryList.add(createNetAssetsEntry(sumData, sumCurrencyId, orgView, queryDate, currency, amountUnit));
                        break;
                    case ADR:
                    case IDR:
                    case IDER: {
                        synthesisEntryList.add(createAssetsDebtRateEntry(sumData));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        // Each entry carries the month its figures come from, shown in the date column.
        for (Map<String, Object> entry : synthesisEntryList) {
            entry.put("bizdate", bizDate);
        }
        return synthesisEntryList;
    }

    /**
     * Builds an amount row in which every money figure goes through tranRate into the requested
     * currency and unit and is then rounded HALF_UP to two places before formatting. When
     * containsBudget is false, budget and relbudget show "--".
     */
    private Map<String, Object> createFundEntry(DynamicObject sumData, Long sumCurrencyId, boolean containsBudget, DynamicObject orgView, Date queryDate, DynamicObject currency, String amountUnit) {
        Map<String, Object> fundEntry = new HashMap<>(16);
        String project = getExtendProjectName(sumData.getString("project"));
        fundEntry.put("project", project);
        if (containsBudget) {
            fundEntry.put("budget", SynthsisSumDataHelper.BigDecimalToString(tranRate(sumData.getBigDecimal("budget"), sumCurrencyId, orgView, queryDate, currency, amountUnit).setScale(2, RoundingMode.HALF_UP)));
            fundEntry.put("relbudget", SynthsisSumDataHelper.BigDecimalToString(tranRate(sumData.getBigDecimal("relbudget"), sumCurrencyId, orgView, queryDate, currency, amountUnit).setScale(2, RoundingMode.HALF_UP)));
        } else {
            fundEntry.put("budget", "--");
            fundEntry.put("relbudget", "--");
        }
        // changerate is not converted or multiplied, so the stored value is taken as already in
        // percent. A stored 3.456 shows as "3.46%".
        fundEntry.put("changerate", sumData.getBigDecimal("changerate").setScale(2, RoundingMode.HALF_UP) + "%");
        fundEntry.put("currmonthtotal", SynthsisSumDataHelper.BigDecimalToString(tranRate(sumData.getBigDecimal("currmonthtotal"), sumCurrencyId, orgView, queryDate, currency, amountUnit).setScale(2, RoundingMode.HALF_UP)));
        fundEntry.put("lastmonthtotal", SynthsisSumDataHelper.BigDecimalToString(tranRate(sumData.getBigDecimal("lastmonthtotal"), sumCurrencyId, orgView, queryDate, currency, amountUnit).setScale(2, RoundingMode.HALF_UP)));
        fundEntry.put("currmonthdomestic", SynthsisSumDataHelper.BigDecimalToString(tranRate(sumData.getBigDecimal("currmonthdomestic"), sumCurrencyId, orgView, queryDate, currency, amountUnit).setScale(2, RoundingMode.HALF_UP)));
        fundEntry.put("lastmonthdomestic", SynthsisSumDataHelper.BigDecimalToString(tranRate(sumData.getBigDecimal("lastmonthdomestic"), sumCurrencyId, orgView, queryDate, currency, amountUnit).setScale(2, RoundingMode.HALF_UP)));
        fundEntry.put("currmonthforeign", SynthsisSumDataHelper.BigDecimalToString(tranRate(sumData.getBigDecimal("currmonthforeign"), sumCurrencyId, orgView, queryDate, currency, amountUnit).setScale(2, RoundingMode.HALF_UP)));
        fundEntry.put("lastmonthforeign", SynthsisSumDataHelper.BigDecimalToString(tranRate(sumData.getBigDecimal("lastmonthforeign"), sumCurrencyId, orgView, queryDate, currency, amountUnit).setScale(2, RoundingMode.HALF_UP)));
        fundEntry.put("changeamt", SynthsisSumDataHelper.BigDecimalToString(tranRate(sumData.getBigDecimal("changeamt"), sumCurrencyId, orgView, queryDate, currency, amountUnit).setScale(2, RoundingMode.HALF_UP)));

        return fundEntry;
    }

    /**
     * Used for projects whose values are already percentages. Each figure is rounded to two places
     * and given a "%" sign with no currency or unit conversion, and the budget columns show "--".
     */
    private Map<String, Object> createProfitRateEntry(DynamicObject sumData) {
        Map<String, Object> profitRateEntry = new HashMap<>(16);
        String project = getExtendProjectName(sumData.getString("project"));
        profitRateEntry.put("project", project);
        profitRateEntry.put("budget", "--");
        profitRateEntry.put("relbudget", "--");
        profitRateEntry.put("changerate", sumData.getBigDecimal("changerate").setScale(2, RoundingMode.HALF_UP) + "%");
        profitRateEntry.put("currmonthtotal", sumData.getBigDecimal("currmonthtotal").setScale(2, RoundingMode.HALF_UP) + "%");
        profitRateEntry.put("lastmonthtotal", sumData.getBigDecimal("lastmonthtotal").setScale(2, RoundingMode.HALF_UP) + "%");
        profitRateEntry.put("currmonthdomestic", sumData.getBigDecimal("currmonthdomestic").setScale(2, RoundingMode.HALF_UP) + "%");
        profitRateEntry.put("lastmonthdomestic", sumData.getBigDecimal("lastmonthdomestic").setScale(2, RoundingMode.HALF_UP) + "%");
        profitRateEntry.put("currmonthforeign", sumData.getBigDecimal("currmonthforeign").setScale(2, RoundingMode.HALF_UP) + "%");
        profitRateEntry.put("lastmonthforeign", sumData.getBigDecimal("lastmonthforeign").setScale(2, RoundingMode.HALF_UP) + "%");
        profitRateEntry.put("changeamt", sumData.getBigDecimal("changeamt").setScale(2, RoundingMode.HALF_UP) + "%");

        return profitRateEntry;
    }

    /**
     * Shows totals, budget and change in converted amounts, while the four domestic and foreign
     * columns are always "--".
     */
    private Map<String, Object> createNetAssetsEntry(DynamicObject sumData, Long sumCurrencyId, DynamicObject orgView, Date queryDate, DynamicObject currency, String amountUnit) {
        Map<String, Object> entry = new HashMap<>(16);
        String project = getExtendProjectName(sumData.getString("project"));
        entry.put("project", project);
        entry.put("currmonthdomestic", "--");
        entry.put("lastmonthdomestic", "--");
        entry.put("currmonthforeign", "--");
        entry.put("lastmonthforeign", "--");
        entry.put("budget", SynthsisSumDataHelper.BigDecimalToString(tranRate(sumData.getBigDecimal("budget"), sumCurrencyId, orgView, queryDate, currency, amountUnit).setScale(2, RoundingMode.HALF_UP)));
        entry.put("relbudget", SynthsisSumDataHelper.BigDecimalToString(tranRate(sumData.getBigDecimal("relbudget"), sumCurrencyId, orgView, queryDate, currency, amountUnit).setScale(2, RoundingMode.HALF_UP)));
        entry.put("changerate", sumData.getBigDecimal("changerate").setScale(2, RoundingMode.HALF_UP) + "%");
        entry.put("currmonthtotal", SynthsisSumDataHelper.BigDecimalToString(tranRate(sumData.getBigDecimal("currmonthtotal"), sumCurrencyId, orgView, queryDate, currency, amountUnit).setScale(2, RoundingMode.HALF_UP)));
        entry.put("lastmonthtotal", SynthsisSumDataHelper.BigDecimalToString(tranRate(sumData.getBigDecimal("lastmonthtotal"),sumCurrencyId, orgView, queryDate, currency, amountUnit).setScale(2, RoundingMode.HALF_UP)));
        entry.put("changeamt", SynthsisSumDataHelper.BigDecimalToString(tranRate(sumData.getBigDecimal("changeamt"), sumCurrencyId, orgView, queryDate, currency, amountUnit).setScale(2, RoundingMode.HALF_UP)));

        return entry;
    }

    /**
     * Lets an extension plugin that implements ISynthesisLoadDataInterface replace a project's
     * display name. The first non-empty result is used; otherwise the name comes from
     * SynthesisProjectEnum. A new proxy is created on every call, which is once per output row.
     */
    private String getExtendProjectName(String projectValue) {
        PluginProxy<ISynthesisLoadDataInterface> pluginProxy = PluginProxy.create(ISynthesisLoadDataInterface.class, "kd.sdk.tmc.tda.extpoint.synthesis.ISynthesisLoadDataInterface");
        List<Object> lists = pluginProxy.callReplace(impl -> impl.getExtendProjectName(projectValue));
        if (EmptyUtil.isNoEmpty(lists) && EmptyUtil.isNoEmpty(lists.get(0))) {
            return (String) lists.get(0);
        }
        return SynthesisProjectEnum.getName(projectValue);
    }

    /**
     * Converts a base-currency amount as amt times rate divided by the amount unit. For example,
     * 1250000 at rate 1 with amountUnit "10000" gives 125, shown as 125.00 after the caller's
     * rounding. amountUnit must parse as a number, or new BigDecimal throws NumberFormatException.
     */
    private BigDecimal tranRate(BigDecimal amt, Long fromCurrencyId, DynamicObject orgView, Date queryDate, DynamicObject currency, String amountUnit) {
        BigDecimal rate = getRate(fromCurrencyId, orgView, queryDate, currency);
        BigDecimal tranRateAmt = amt.multiply(rate);
        
        return tranRateAmt.divide(new BigDecimal(amountUnit));
    }
    
    /**
     * Returns the rate from the stored currency to the report currency. It falls back to 1 when
     * the org view has no root org, when the two currencies are equal, or when the rate service
     * finds no rate. Each result, including a fallback, is stored in rateCache.
     */
    private BigDecimal getRate(Long fromCurrencyId, DynamicObject orgView, Date queryDate, DynamicObject currency){
        Long orgViewId = orgView.getLong("id");
        String key = fromCurrencyId + orgViewId + DateUtils.formatString(queryDate, "yyyy-MM-dd");
        if (rateCache.containsKey(key)){
            return rateCache.get(key);
        }else{
            String orgRootId = TmcOrgDataHelper.getOrgRootId(orgViewId);
            BigDecimal rate = BigDecimal.ONE;
            if (EmptyUtil.isNoEmpty(orgRootId)){
                long rootOrgId = Long.parseLong(orgRootId);
                Long tarCurrencyId = currency.getLong("id");

                if (fromCurrencyId.equals(tarCurrencyId)) {
                    rate = BigDecimal.ONE;
                } else {
                    // Rates are looked up for the org view's root org on the query date, so every
                    // org in the view uses the same rate table.
                    rate = TmcBusinessBaseHelper.getExchangeRateFromCache(fromCurrencyId, tarCurrencyId, rootOrgId, queryDate);
                    if(rate==null)
                        rate = BigDecimal.ONE;
                }
            }
            rateCache.put(key, rate);
            return rate;
        }
    }

    /**
     * Ratio projects are stored as fractions, and each figure is multiplied by 100 before
     * rounding. A stored 0.4567 shows as "45.67%". Domestic and foreign columns are "--", and no
     * currency conversion is applied.
     */
    private Map<String, Object> createAssetsDebtRateEntry(DynamicObject sumData) {
        Map<String, Object> profitRateEntry = new HashMap<>(16);
        String project = getExtendProjectName(sumData.getString("project"));
        profitRateEntry.put("project", project);
        profitRateEntry.put("currmonthdomestic", "--");
        profitRateEntry.put("lastmonthdomestic", "--");
        profitRateEntry.put("currmonthforeign", "--");
        profitRateEntry.put("lastmonthforeign", "--");
        profitRateEntry.put("changerate", sumData.getBigDecimal("changerate").multiply(Constants.ONE_HUNDRED).setScale(2, RoundingMode.HALF_UP) + "%");
        profitRateEntry.put("currmonthtotal", sumData.getBigDecimal("currmonthtotal").multiply(Constants.ONE_HUNDRED).setScale(2, RoundingMode.HALF_UP) + "%");
        profitRateEntry.put("lastmonthtotal", sumData.getBigDecimal("lastmonthtotal").multiply(Constants.ONE_HUNDRED).setScale(2, RoundingMode.HALF_UP) + "%");
        profitRateEntry.put("budget", sumData.getBigDecimal("budget").multiply(Constants.ONE_HUNDRED).setScale(2, RoundingMode.HALF_UP) + "%");
        profitRateEntry.put("relbudget", sumData.getBigDecimal("relbudget").multiply(Constants.ONE_HUNDRED).setScale(2, RoundingMode.HALF_UP) + "%");
        profitRateEntry.put("changeamt", sumData.getBigDecimal("changeamt").multiply(Constants.ONE_HUNDRED).setScale(2, RoundingMode.HALF_UP) + "%");
        return profitRateEntry;
    }

}
