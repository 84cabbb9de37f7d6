/*
 * Produces the detail rows behind a big-amount inflow/outflow analysis. getDataSet pulls
 * big-amount settlement records for the selected orgs and date window and keeps only the source
 * kind configured in tda_bigamountset. It turns each record into one trade with a count of 1,
 * converts its amount to the base currency and localizes the region and flow codes. beforeReturn
 * then swaps in the org view's display names. getDataSet stores orgViewId, which beforeReturn
 * reads, so getDataSet must run first.
 */
package kd.tmc.tda.report.settle.data;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.SettleDataHelper;
import kd.tmc.tda.report.common.data.AbstractDetailDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.settle.helper.BigAmountFlowDetailHelper;

public class BigAmtInOutFlowAnlsDetailPlugin extends AbstractDetailDataPlugin {
    private static final String LONG_NUMBER = "longnumber";

    /**
     * Org view id taken from the "orgview" parameter; it is set in getDataSet and reused by
     * beforeReturn for the org name lookup.
     */
    private Long orgViewId;

    @Override
    public List<Object[]> getColumnItems() {
        // Each entry is {field key, localized label, column type, false}; the keys must match
        // field names produced by getDataSet and beforeReturn, and list order is display order.
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"orgname", ResManager.loadKDString("单位名称", "BigAmtInOutFlowAnlsDetailPlugin_0", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"secondorg", ResManager.loadKDString("所属企业", "BigAmtInOutFlowAnlsDetailPlugin_1", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"oppname", ResManager.loadKDString("交易对手", "BigAmtInOutFlowAnlsDetailPlugin_2", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"region", ResManager.loadKDString("区域", "BigAmtInOutFlowAnlsDetailPlugin_3", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"currencyname", ResManager.loadKDString("币种", "BigAmtInOutFlowAnlsDetailPlugin_4", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"tradecnt", ResManager.loadKDString("交易笔数", "BigAmtInOutFlowAnlsDetailPlugin_5", "tmc-tda-report", new Object[0]), "integer", false});
        field.add(new Object[]{"tradeamt", ResManager.loadKDString("交易金额", "BigAmtInOutFlowAnlsDetailPlugin_6", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"reportamount", ResManager.loadKDString("折本位币", "BigAmtInOutFlowAnlsDetailPlugin_7", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"bizdate", ResManager.loadKDString("交易日期", "BigAmtInOutFlowAnlsDetailPlugin_8", "tmc-tda-report", new Object[0]), "date", false});
        field.add(new Object[]{"usage", ResManager.loadKDString("交易用途", "BigAmtInOutFlowAnlsDetailPlugin_9", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"moneyflow", ResManager.loadKDString("流入流出标识", "BigAmtInOutFlowAnlsDetailPlugin_10", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"billno", ResManager.loadKDString("单据编号", "BigAmtInOutFlowAnlsDetailPlugin_11", "tmc-tda-report", new Object[0]), "text", false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List<Long> orgIds = (List<Long>)paramMap.get("allorgids");
        this.orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        Long baseCurrencyId = (Long)paramMap.get("basecurrency");
        Long currentOrgId = ((DynamicObject)paramMap.get("org")).getLong("id");
        // This formatted query date anchors the date window, the big-amount query and the
        // exchange-rate lookup.
        Date queryDate = DateUtils.getDataFormat(DecisionAnlsHelper.getQueryDate(paramMap), false);
        String dateRange = (String)paramMap.get("dateRange");
        // A missing or empty dateRange falls back to "six_month".
        if (EmptyUtil.isEmpty(dateRange)) {
            dateRange = "six_month";
        }
        Map<String, Object> dateParamsMap = new HashMap<>(2);
        // getFilterDateStr returns a filter expression and puts its bound values into
        // dateParamsMap, so that same map must be passed with the string to filter below.
        String filterDateStr = SettleDataHelper.getFilterDateStr(queryDate, dateRange, dateParamsMap);
        // dateRange is selected as an empty literal, and company is a copy of orgid.
        String selectField = "billno,orgname,orgid,orgid as company,oppname,region,currency,currencyname,creditamount,debitamount,moneyflow,bizdate,usage,'' as dateRange,entityname";
        DataSet allDs = SettleDataHelper.queryBigAmtSet(getClass().getName(), this.orgViewId, orgIds, queryDate).filter(filterDateStr, dateParamsMap).select(selectField);
        DynamicObject bigAmountSet = BusinessDataServiceHelper.loadSingle("tda_bigamountset", "bigamountgetterway", new QFilter[0]);
        String sourceType = bigAmountSet.getString("bigamountgetterway");
        // Tags each row with its source kind: pay and receipt bills map to '0', bank transaction
        // details to '1'. Any other entityname yields null, which never equals the configured
        // source, so the next filter drops it.
        allDs = allDs.addField("case entityname when 'cas_paybill' then '0' when 'cas_recbill' then '0' when 'bei_transdetail' then '1' end", "sourcetype");
        allDs = allDs.filter("sourcetype = source", Collections.singletonMap("source", sourceType));
        // Index 0 holds in_flow rows and index 1 holds out_flow rows, following the order of the
        // filter array; rows with any other moneyflow value are in neither set.
        DataSet[] flowNumSets = allDs.splitByFilter(new String[] { "moneyflow = 'in_flow'", "moneyflow = 'out_flow'" }, false);
        // Inflows take their amount from creditamount and outflows from debitamount, and tradecnt
        // is 1 per row so summing it counts trades. An in_flow row with creditamount 500 starts
        // with tradeamt 500, reportamount 500 and tradecnt 1.
        flowNumSets[0] = flowNumSets[0].addFields(new String[] { "creditamount", "creditamount", "1" }, new String[] { "reportamount", "tradeamt", "tradecnt" });
        flowNumSets[1] = flowNumSets[1].addFields(new String[] { "debitamount", "debitamount", "1" }, new String[] { "reportamount", "tradeamt", "tradecnt" });
        DataSet resultSet = flowNumSets[0].union(flowNumSets[1]);
        // secondorg is not selected above; the unioned rows pass through
        // BigAmountFlowDetailHelper.getSecondOrgDs with the org view and current org before
        // conversion.
        resultSet = BigAmountFlowDetailHelper.getSecondOrgDs(this.orgViewId, currentOrgId, resultSet);
        Set<String> amountFields = Collections.singleton("reportamount");
        // Only reportamount is converted from each row's currency to the base currency at the
        // query date, so tradeamt stays in the trade currency.
        resultSet = AmountTransHelper.tranDataSetRate(resultSet, this.orgViewId, baseCurrencyId, "currency", amountFields, queryDate);
        // Region and flow codes become localized labels; any code other than the two listed
        // becomes null.
        String regionExpr = String.format("case region when 'domestic' then '%1$s' when 'overseas' then '%2$s' end", new Object[] { ResManager.loadKDString("境内", "AbstractBigAmountFlowDetailDataListPlugin_0", "tmc-tda-report", new Object[0]), ResManager.loadKDString("境外", "AbstractBigAmountFlowDetailDataListPlugin_1", "tmc-tda-report", new Object[0]) });
        String fundFlowExpr = String.format("case moneyflow when 'in_flow' then '%1$s' when 'out_flow' then '%2$s' end", new Object[] { ResManager.loadKDString("流入", "AbstractBigAmountFlowDetailDataListPlugin_2", "tmc-tda-report", new Object[0]), ResManager.loadKDString("流出", "AbstractBigAmountFlowDetailDataListPlugin_3", "tmc-tda-report", new Object[0]) });
        resultSet = resultSet.updateFields(new String[] { "region", "moneyflow" }, new String[] { regionExpr, fundFlowExpr });
        return resultSet;
    }

    @Override
    protected DataSet beforeReturn(DataSet result) {
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(this.orgViewId);
        // Any existing mixorgname is dropped before the field list is captured, so rf excludes it
        // and the join adds it exactly once.
        result = result.removeFields(new String[] { "mixorgname" });
        String[] rf = result.getRowMeta().getFieldNames();
        // The left join keeps every result row, matching orgid against the org view's rowid; rows
        // without a match get a null mixorgname.
        result = result.leftJoin(orgDateSet).on("orgid", "rowid").select(rf, new String[] { "mixorgname" }).finish();
        List<String> rfList = Stream.of(result.getRowMeta().getFieldNames()).collect(Collectors.toList());
        // orgname is rewritten in place to prefer the org view's mixed name and falls back to the
        // record's own orgname.
        Collections.replaceAll(rfList, "orgname", "case when mixorgname != null then mixorgname else orgname end as orgname");
        result = result.select(rfList.toArray(new String[0]));
        return result;
    }

    @Override
    protected String getCountField() {
        // Each row carries tradecnt 1, so this column counts trades.
        return "tradecnt";
    }

    @Override
    protected List<String> getSumLists() {
        // Only reportamount is summed, since it is the one column in a single base currency;
        // tradeamt mixes currencies.
        return Collections.singletonList("reportamount");
    }

    @Override
    protected Set<String> getCovertList() {
        // Returns a new mutable set each call, again holding only the base-currency column.
        return new HashSet<>(Collections.singletonList("reportamount"));
    }
}
