/*
 * Interest-bearing debt of the org and its subordinates by region: domestic (regionnum 1) and overseas
 * (regionnum 99). Equity instruments are left out and debts between orgs of the scope are offset.
 */
package kd.tmc.tda.report.finance.qing.data;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * Sums the scope's finance rows per region code and names each code, for a Qing chart. getDataSet
 * fetches the rows through FinanceDataHelper for the orgs of getOrgIds at the query date in
 * basecurrency, keeps the non-equity ones, totals them per region and adds the region name.
 * getColumnItems declares the three columns these rows carry, and getAmountFields marks totaldebt
 * as their only amount.
 */
public class FinDebtByRegionDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    @Override
    public List<Object[]> getColumnItems() {
        // Each column is {field, caption, Qing field type, flag}; regionnum is declared Int and
        // also sets the row order.
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{"regionname", ResManager.loadKDString("区域", "FinDebtByRegionDataPlugin_0", TMC_TDA_REPORT, new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"totaldebt", ResManager.loadKDString("有息负债", "FinDebtByRegionDataPlugin_1", TMC_TDA_REPORT, new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"regionnum", ResManager.loadKDString("区域编号", "FinDebtByRegionDataPlugin_2", TMC_TDA_REPORT, new Object[0]), QingFieldType.Int.toNumber(), false});
        return fields;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // The rows read below carry at least isequity, region, repayamount, rowoffset and
        // coloffset; grouping by regionnum leaves one row per distinct region code.
        DataSet ds = FinanceDataHelper.getFinanceDataSet(getClass().getName(), getOrgIds(paramMap),
                DecisionAnlsHelper.getQueryDate(paramMap), (Long) paramMap.get("basecurrency"), orgViewId, orgId);
        // Both offsets count: the rows are totalled over the whole scope.
        ds = ds.filter("isequity = false").select("region regionnum, repayamount + rowoffset + coloffset totaldebt")
                .groupBy(new String[]{"regionnum"}).sum("totaldebt").finish();
        // Codes other than 1 all take the overseas name: regionnum 1 with 800 is named 境内 and 99
        // with 200 is named 境外. A third code would form its own row with the same overseas name,
        // since grouping comes before naming.
        String name = String.format("case when regionnum = 1 then '%s' else '%s' end",
                ResManager.loadKDString("境内", "FinDebtByRegionDataPlugin_3", TMC_TDA_REPORT, new Object[0]),
                ResManager.loadKDString("境外", "FinDebtByRegionDataPlugin_4", TMC_TDA_REPORT, new Object[0]));
        // Ordering by regionnum puts domestic (1) ahead of overseas (99).
        return ds.addField(name, "regionname").orderBy(new String[]{"regionnum"});
    }

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton("totaldebt");
    }
}
