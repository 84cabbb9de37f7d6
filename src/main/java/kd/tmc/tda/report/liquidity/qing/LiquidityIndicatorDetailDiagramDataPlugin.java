/*
 * Supplies the chart version of the org-level liquidity indicator detail. It narrows the column
 * set, lets extension plugins replace that set, and reworks the dataset produced by the list
 * parent. getDataSet takes the parent's rows and converts each row's three-month interest-bearing
 * debt into the selected currency and amount unit through tranRate and getRate. It then drops rows
 * that LiquidityDataCheckHelper reports as empty. Exchange rates are memoised in rateCache for the
 * lifetime of the plugin instance, so rows that share a key reuse one lookup.
 */
package kd.tmc.tda.report.liquidity.qing;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.extplugin.PluginProxy;
import kd.sdk.tmc.tda.extpoint.liquidity.ILiquidityIndicatorDetailInterface;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.common.helper.LiquidityDataCheckHelper;
import kd.tmc.tda.common.helper.SynthsisSumDataHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * <p>
 * 流动性指标详情 - 图形报表数据源插件
 * </p>
 *
 **/
public class LiquidityIndicatorDetailDiagramDataPlugin extends LiquidityIndicatorDetailQingDataListPlugin {

    /**
     * 货币->基准金字币缓存
     */
    private Map<String,BigDecimal> rateCache = new HashMap<>(16);

    //图形报表只取部分字段
    @Override
    public List<Object[]> getColumnItems() {
        // Unlike the parent list, the chart labels put a percent sign on the two debt ratios. The
        // chart order also places the interest coverage ratio before the quick and current ratios,
        // and the three-month ratio before the coverage multiple.
        List<Object[]> field = new LinkedList<Object[]>();
        field.add(new Object[] { "orgname", ResManager.loadKDString("公司名称", "LiquidityIndicatorDetailDiagramDataPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false });
        field.add(new Object[] { "assetsdebtrate", ResManager.loadKDString("资产负债率（%）", "LiquidityIndicatorDetailDiagramDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "intdebtrate", ResManager.loadKDString("有息负债率（%）", "LiquidityIndicatorDetailDiagramDataPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "intcoverratio", ResManager.loadKDString("利息保障倍数", "LiquidityIndicatorQingDataListPlugin_5", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "quickratio", ResManager.loadKDString("速动比例", "LiquidityIndicatorQingDataListPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "flowratio", ResManager.loadKDString("流动比例", "LiquidityIndicatorQingDataListPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "duethreemonthamt", ResManager.loadKDString("3个月内到期有息债务", "LiquidityIndicatorQingDataListPlugin_6", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "duethreemonthratio", ResManager.loadKDString("3个月内到期债务占比", "LiquidityIndicatorQingDataListPlugin_8", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "fundduethreemthratio", ResManager.loadKDString("货币资金对3个月内到期债务覆盖倍数", "LiquidityIndicatorQingDataListPlugin_7", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false });
        // Extension plugins may replace the whole list, so the returned columns can differ from
        // the ones built here.
        return addColumns(field);
    }

    /**
     * Rows come from the parent, which already limits them to the selected org and its
     * second-level orgs.
     */
    @Override
    protected DataSet getDataSet(final Map<String, Object> paramMap) {
        //修正单位
        DynamicObject orgView = (DynamicObject) paramMap.get("orgview");
        // The base currency of the org view is the source currency for every row's amount; the
        // target is the currency parameter.
        Long baseCurrencyId = AmountTransHelper.getBaseCurrency(orgView.getLong("id"));
        final DynamicObject org = (DynamicObject) paramMap.get("org");
        final DynamicObject currency = (DynamicObject) paramMap.get("currency");
        final String amountUnit = (String) paramMap.get("amountunit");
        // The date is read before super.getDataSet runs, and that call rewrites the querydate
        // entry in paramMap with the real query date.
        Date queryDate = DecisionCommonHelper.fixQueryDate(DecisionAnlsHelper.getQueryDate(paramMap));
        DataSet ds = super.getDataSet(paramMap);
        // The row meta is captured once so the mapper can both locate the amount column and
        // declare the same output layout.
        RowMeta rowMeta = ds.getRowMeta();
        ds = ds.map(new MapFunction(){
            @Override
            public Object[] map(Row row) {
                Object[] data = RowUtil.toArray(row);
                // Example: 5000000 in the base currency, a rate of 1 and an amount unit of 10000
                // give 500. setScale turns that into 500.00 before it becomes a string.
                BigDecimal duethreemonthamt = row.getBigDecimal("duethreemonthamt");
                int termIndex = rowMeta.getFieldIndex("duethreemonthamt", false);
                String formatNumber = SynthsisSumDataHelper.BigDecimalToString(tranRate(duethreemonthamt, baseCurrencyId,orgView,queryDate,currency,amountUnit).setScale(2, RoundingMode.HALF_UP));
                // Only the amount column is replaced; every other value is copied unchanged from
                // RowUtil.toArray.
                data[termIndex] = formatNumber;
                return data;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMeta;
            }
        });
        // Because filtering runs after mapping, the emptiness check sees the converted amount.
        return removeAllZeroRow(ds);
    }

    @Override
    protected Object translateCellDisplay(String field, Object value, Row rs) {
        // Every numeric cell is shown with two decimals rounded half up, so 12.345 becomes 12.35;
        // other values pass through unchanged.
        if(value instanceof BigDecimal){
           return ((BigDecimal) value).setScale(2, BigDecimal.ROUND_HALF_UP);
        }else{
            return value;
        }
    }

    /**
     * 拓展点扩展字段
     * @param fields
     * @return
     */
    public static List<Object[]>  addColumns(List<Object[]> fields){
        // The proxy resolves the extension point by its interface name, and callReplace gathers
        // each registered plugin's result.
        PluginProxy<ILiquidityIndicatorDetailInterface> pluginProxy = PluginProxy.create(ILiquidityIndicatorDetailInterface.class, "kd.sdk.tmc.tda.extpoint.liquidity.ILiquidityIndicatorDetailInterface");
        List<List<Object[]>>  lists = pluginProxy.callReplace(plugin-> plugin.addColumns(fields));
        // Only the first plugin's list is used, and only if it is non-empty. With no plugins or an
        // empty result, the default fields are kept.
        if(EmptyUtil.isNoEmpty(lists) && EmptyUtil.isNoEmpty(lists.get(0))){
            return lists.get(0);
        }else {
            return fields;
        }
    }

    /**
     * 移除零条
     * @param dataSet
     * @return
     */
    private DataSet removeAllZeroRow(DataSet dataSet) {
        return dataSet.filter(new FilterFunction() {
            @Override
            public boolean test(Row row) {
                // Keeps only the rows that the helper does not count as empty.
                return !LiquidityDataCheckHelper.isEmptyRow(row);
            }
        });
    }

    /**
     * 金额转换
     * @return
     */
    private BigDecimal tranRate(BigDecimal amt, Long fromCurrencyId, DynamicObject orgView, Date queryDate, DynamicObject currency,String amountUnit){
        // amountUnit is parsed as a decimal string, so the amount is first multiplied by the rate
        // and then divided by the unit.
        BigDecimal rate = getRate(fromCurrencyId,orgView,queryDate,currency);
        BigDecimal tranRateAmt = amt.multiply(rate);
        return tranRateAmt.divide(new BigDecimal(amountUnit));
    }


    /**
     * Three cases yield a rate of one: no root org for the view, identical source and target
     * currency, or a missing exchange rate. In each, the amount is only rescaled by the unit.
     */
    private BigDecimal getRate(Long fromCurrencyId, DynamicObject orgView,  Date queryDate, DynamicObject currency) {
        Long orgViewId = orgView.getLong("id");
        // The key is built from the source currency id, the org view id and the query date
        // formatted as yyyy-MM-dd.
        String key = fromCurrencyId + orgViewId+ DateUtils.formatString(queryDate,"yyyy-MM-dd");
        if (rateCache.containsKey(key)) {
            return rateCache.get(key);
        } else {
            // Rates are looked up against the group root organization of the view rather than the
            // selected org.
            String orgRootId = TmcOrgDataHelper.getOrgRootId(orgViewId);
            BigDecimal rate = BigDecimal.ONE;
            if (EmptyUtil.isNoEmpty(orgRootId)) {
                //汇率取集团根组织
                long rootOrgId = Long.parseLong(orgRootId);
                // 比较与目标货币汇率计算报表金额
                Long tarCurrencyId = currency.getLong("id");
                if (fromCurrencyId.equals(tarCurrencyId)) {
                    rate = BigDecimal.ONE;
                } else {
                    rate = TmcBusinessBaseHelper.getExchangeRateFromCache(fromCurrencyId, tarCurrencyId, rootOrgId, queryDate);
                    if (rate == null) {
                        rate = BigDecimal.ONE;
                    }
                }
            }
            // Fallback rates of one are cached as well, so a missing rate is not looked up again
            // for the same key.
            rateCache.put(key, rate);
            return rate;
        }
    }
}
