/*
 * Interest-bearing debt of the org and its subordinates by interest type: fixed and floating rate. Equity
 * instruments are left out and debts between orgs of the scope are offset.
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
 * getDataSet must return fields named exactly as the keys in getColumnItems (interesttypename,
 * repayamount, interesttype), and getAmountFields names the one amount column among them.
 */
public class InterestDebtByInterestTypeDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        // Each column entry holds the field key, its localized label, the Qing field type number
        // and a boolean flag.
        fields.add(new Object[]{"interesttypename", ResManager.loadKDString("利率类型名称", "InterestDebtByInterestTypeDataPlugin_3", TMC_TDA_REPORT, new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"repayamount", ResManager.loadKDString("有息负债", "InterestDebtByInterestTypeDataPlugin_1", TMC_TDA_REPORT, new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"interesttype", ResManager.loadKDString("利率类型", "InterestDebtByInterestTypeDataPlugin_2", TMC_TDA_REPORT, new Object[0]), QingFieldType.String.toNumber(), false});
        return fields;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // The orgview and org parameters are cast to DynamicObject, so a missing entry fails here
        // with a NullPointerException.
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // Finance rows of every org in scope are loaded for the query date, with amounts in the
        // base currency.
        DataSet ds = FinanceDataHelper.getFinanceDataSet(getClass().getName(), getOrgIds(paramMap),
                DecisionAnlsHelper.getQueryDate(paramMap), (Long) paramMap.get("basecurrency"), orgViewId, orgId);
        // Equity rows are dropped before grouping, so they never reach a bucket; each row adds
        // repayamount plus both offsets, e.g. 100 with rowoffset -30 and coloffset 0 adds 70. This
        // leaves one row per interesttype value.
        ds = ds.filter("isequity = false").select("interesttype, repayamount + rowoffset + coloffset repayamount")
                .groupBy(new String[]{"interesttype"}).sum("repayamount").finish();
        // The case has no else branch, so an interest type other than 'fixed' or 'float', or a
        // null one, gets a null name.
        String name = String.format("case when interesttype = 'fixed' then '%s' when interesttype = 'float' then '%s' end",
                ResManager.loadKDString("固定利率", "InterestDebtByInterestTypeDataPlugin_4", TMC_TDA_REPORT, new Object[0]),
                ResManager.loadKDString("浮动利率", "InterestDebtByInterestTypeDataPlugin_5", TMC_TDA_REPORT, new Object[0]));
        // Sorting by code rather than by localized name puts 'fixed' before 'float' in every
        // language.
        return ds.addField(name, "interesttypename").orderBy(new String[]{"interesttype"});
    }

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton("repayamount");
    }
}
