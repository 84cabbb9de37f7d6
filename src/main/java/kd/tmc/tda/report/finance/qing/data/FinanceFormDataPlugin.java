/*
 * Financing of the org and its subordinates by form: one row per financing type with its amount as indirect
 * financing (bank, company and other loans) or direct financing (bonds and equity instruments). indirectcolumn
 * and directcolumn label the two series. Debts between orgs of the scope are offset.
 */
package kd.tmc.tda.report.finance.qing.data;

import java.util.HashSet;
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
 * Turns the scope's finance rows into one chart row per financing type, with its amount in either
 * the indirect or the direct column. getDataSet fetches the rows through FinanceDataHelper for the
 * orgs of getOrgIds at the query date in basecurrency. It folds equity instruments into type 4 and
 * sums the repayment amount with both offsets per type. It then orders by type and adds the type
 * name and the two series labels. getColumnItems declares those five columns, and getAmountFields
 * marks the two amount columns.
 */
public class FinanceFormDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    @Override
    public List<Object[]> getColumnItems() {
        // Each column is {field, caption, Qing field type, flag}; indirectcolumn and directcolumn
        // hold the same texts as the captions of the two amount columns.
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{"financetypename", ResManager.loadKDString("融资类型", "FinanceFormDataPlugin_1", TMC_TDA_REPORT, new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"indirectamount", ResManager.loadKDString("间接融资", "FinanceFormDataPlugin_5", TMC_TDA_REPORT, new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"directamount", ResManager.loadKDString("直接融资", "FinanceFormDataPlugin_6", TMC_TDA_REPORT, new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"indirectcolumn", ResManager.loadKDString("间接融资列", "FinanceFormDataPlugin_11", TMC_TDA_REPORT, new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"directcolumn", ResManager.loadKDString("直接融资列", "FinanceFormDataPlugin_12", TMC_TDA_REPORT, new Object[0]), QingFieldType.String.toNumber(), false});
        return fields;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // After the select, financetype is the group key and equity rows count as 4, so each type
        // fills only one of the two sums. Type 0 with 500 gives indirectamount 500 and
        // directamount 0. Bonds (1) with 300 and equity (4) with 120 go to directamount and leave
        // indirectamount 0.
        DataSet ds = FinanceDataHelper.getFinanceDataSet(getClass().getName(), getOrgIds(paramMap),
                DecisionAnlsHelper.getQueryDate(paramMap), (Long) paramMap.get("basecurrency"), orgViewId, orgId);
        // Equity instruments form a type of their own (4) whatever their financetype.
        ds = ds.select("case when isequity = true then 4 else financetype end financetype, repayamount + rowoffset + coloffset amount")
                .groupBy(new String[]{"financetype"})
                .sum("case when financetype = 1 or financetype = 4 then 0 else amount end", "indirectamount")
                .sum("case when financetype = 1 or financetype = 4 then amount else 0 end", "directamount").finish();
        // Types 0 to 3 get their own names; 4 and any other code fall to the else branch and are
        // named as equity instruments.
        String name = String.format("case when financetype = 0 then '%s' when financetype = 1 then '%s' when financetype = 2 then '%s' "
                        + "when financetype = 3 then '%s' else '%s' end",
                ResManager.loadKDString("银行借款", "FinanceFormDataPlugin_0", TMC_TDA_REPORT, new Object[0]),
                ResManager.loadKDString("债券发行", "FinanceFormDataPlugin_2", TMC_TDA_REPORT, new Object[0]),
                ResManager.loadKDString("企业借款", "FinanceFormDataPlugin_3", TMC_TDA_REPORT, new Object[0]),
                ResManager.loadKDString("其他", "FinanceFormDataPlugin_4", TMC_TDA_REPORT, new Object[0]),
                ResManager.loadKDString("权益工具", "FinanceFormDataPlugin_7", TMC_TDA_REPORT, new Object[0]));
        // Every row gets the same two constant texts in indirectcolumn and directcolumn. The
        // loaded captions are wrapped in single quotes so they become string literals in the field
        // expressions.
        return ds.orderBy(new String[]{"financetype"}).addFields(new String[]{name,
                "'" + ResManager.loadKDString("间接融资", "FinanceFormDataPlugin_5", TMC_TDA_REPORT, new Object[0]) + "'",
                "'" + ResManager.loadKDString("直接融资", "FinanceFormDataPlugin_6", TMC_TDA_REPORT, new Object[0]) + "'"},
                new String[]{"financetypename", "indirectcolumn", "directcolumn"});
    }

    @Override
    protected Set<String> getAmountFields() {
        // Only the two sums are listed; financetype and the three text columns are left out.
        Set<String> fields = new HashSet<>(4);
        fields.add("indirectamount");
        fields.add("directamount");
        return fields;
    }
}
