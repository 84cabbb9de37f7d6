/*
 * Lists the big-amount settlement flows of the selected org and its subordinates for the settlement
 * overview. Only records of the source kind configured in tda_bigamountset are kept. Each record appears
 * once for every date range ending on the query date that holds it (last month, three months, six months,
 * year), so a filter on dateRange shows that range's records; direction and region carry display names,
 * secondorg the org under the selected one, and reportamount the amount in the report's base currency.
 */
package kd.tmc.tda.report.settle.qing.data;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.tda.common.helper.SettleDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.settle.common.SettleConst;
import kd.tmc.tda.report.settle.helper.BigAmountFlowDetailHelper;

/**
 * @description 结算业务总览-大额资金流动明细
 */
public class BigAmountFlowDetailPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String SELECT_FIELDS = "billno, secondorg, orgname, orgid, oppname, region, currencyname, "
            + "tradeamt, reportamount, creditamount, debitamount, bizdate, usage, dateRange, direction";

    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        fields.add(column("secondorg", ResManager.loadKDString("二级单位", "BigAmountFlowDetailPlugin_0", TMC_TDA_REPORT, new Object[0]), QingFieldType.String));
        fields.add(column("orgname", ResManager.loadKDString("所属企业", "BigAmountFlowDetailPlugin_1", TMC_TDA_REPORT, new Object[0]), QingFieldType.String));
        fields.add(column("oppname", ResManager.loadKDString("交易对手", "BigAmountFlowDetailPlugin_2", TMC_TDA_REPORT, new Object[0]), QingFieldType.String));
        fields.add(column("region", ResManager.loadKDString("区域", "BigAmountFlowDetailPlugin_3", TMC_TDA_REPORT, new Object[0]), QingFieldType.String));
        fields.add(column("currencyname", ResManager.loadKDString("币种", "BigAmountFlowDetailPlugin_4", TMC_TDA_REPORT, new Object[0]), QingFieldType.String));
        fields.add(column("tradeamt", ResManager.loadKDString("交易金额", "BigAmountFlowDetailPlugin_5", TMC_TDA_REPORT, new Object[0]), QingFieldType.Number));
        fields.add(column("reportamount", ResManager.loadKDString("折报告币", "BigAmountFlowDetailPlugin_6", TMC_TDA_REPORT, new Object[0]), QingFieldType.Number));
        fields.add(column("bizdate", ResManager.loadKDString("交易日期", "BigAmountFlowDetailPlugin_7", TMC_TDA_REPORT, new Object[0]), QingFieldType.Date));
        fields.add(column("usage", ResManager.loadKDString("交易用途", "BigAmountFlowDetailPlugin_8", TMC_TDA_REPORT, new Object[0]), QingFieldType.String));
        fields.add(column("dateRange", ResManager.loadKDString("日期范围", "BigAmountFlowDetailPlugin_9", TMC_TDA_REPORT, new Object[0]), QingFieldType.String));
        fields.add(column("direction", ResManager.loadKDString("流向", "BigAmountFlowDetailPlugin_10", TMC_TDA_REPORT, new Object[0]), QingFieldType.String));
        return fields;
    }

    private static Object[] column(String field, String caption, QingFieldType type) {
        return new Object[] {field, caption, type.toNumber(), false};
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // The report currency: the base currency handed over by the analysis page, else the chosen one.
        Long baseCurrencyId = (Long) paramMap.get("basecurrency");
        if (baseCurrencyId == null) {
            baseCurrencyId = ((DynamicObject) paramMap.get("currency")).getLong("id");
        }
        DataSet allDs = SettleDataHelper.queryBigAmtSet(getClass().getName(), orgViewId, getOrgIds(paramMap), queryDate);
        // Pay and receipt bills are source kind '0', bank transaction details '1'.
        String sourceType = BusinessDataServiceHelper.loadSingle("tda_bigamountset", "bigamountgetterway", new QFilter[0])
                .getString("bigamountgetterway");
        allDs = allDs.addField("case entityname when 'cas_paybill' then '0' when 'cas_recbill' then '0' when 'bei_transdetail' then '1' end", "sourcetype")
                .filter("sourcetype = source", Collections.singletonMap("source", sourceType));
        allDs = BigAmountFlowDetailHelper.getSecondOrgDs(orgViewId, orgId, allDs);
        // An inflow trades its credit amount, an outflow its debit amount.
        String amountExpr = "case when moneyflow = 'in_flow' then creditamount else debitamount end";
        allDs = allDs.addFields(new String[] {amountExpr, amountExpr}, new String[] {"tradeamt", "reportamount"});
        allDs = AmountTransHelper.tranDataSetRate(allDs, orgViewId, baseCurrencyId, "currency",
                Collections.singleton("reportamount"), queryDate);
        String regionExpr = "case region when 'domestic' then '" + SettleConst.getDomesticType()
                + "' when 'overseas' then '" + SettleConst.getForeignType() + "' end";
        String directionExpr = String.format("case moneyflow when 'in_flow' then '%1$s' when 'out_flow' then '%2$s' end",
                ResManager.loadKDString("流入", "BigAmountFlowDetailPlugin_11", TMC_TDA_REPORT, new Object[0]),
                ResManager.loadKDString("流出", "BigAmountFlowDetailPlugin_12", TMC_TDA_REPORT, new Object[0]));
        allDs = allDs.updateField("region", regionExpr).addField(directionExpr, "direction");
        // One copy of the records per date range, each named by its range.
        Map<String, Object> dateParams = new HashMap<>(8);
        DataSet result = null;
        for (Map.Entry<String, String> range : SettleDataHelper.getDateRanges().entrySet()) {
            DataSet rangeDs = allDs.copy().filter(SettleDataHelper.getFilterDateStr(queryDate, range.getKey(), dateParams), dateParams)
                    .addField("'" + range.getValue() + "'", "dateRange").select(SELECT_FIELDS);
            result = result == null ? rangeDs : result.union(rangeDs);
        }
        return result;
    }

    @Override
    protected Set<String> getAmountFields() {
        // Only the base-currency amount follows the amount unit; the trade amounts stay as traded.
        return Collections.singleton("reportamount");
    }
}
