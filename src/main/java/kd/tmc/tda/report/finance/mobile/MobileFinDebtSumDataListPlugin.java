/*
 * Mobile list of interest-bearing debt per org. getDataSet finds all orgs under the selected org
 * in the chosen org view and loads their finance data in the base currency up to the query date.
 * FinDebtSumDataHelper then aggregates and filters the data, and rows with every amount at zero
 * are dropped. The result is reduced to the five columns, in the same order getColumnItems
 * declares them. getAmountFields supplies the columns used for zero-row removal.
 */
package kd.tmc.tda.report.finance.mobile;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.finance.helper.FinDebtSumDataHelper;

public class MobileFinDebtSumDataListPlugin extends AbstractDecisionAnlsQingDataPlugin {

    /**
     * Column names shared by the select in getDataSet and the helper calls; they must match the
     * fields that FinanceDataHelper returns.
     */
    protected final static String ORG = "org";
    protected final static String ORGNAME = "orgname";
    protected final static String REPAY_AMOUNT = "repayamount";
    protected final static String SOURCE_TYPE = "sourcetype";
    protected final static String FINANCE_TYPE = "financetype";
    protected final static String TOTAL_DEBT = "totaldebt";
    protected final static String TOTAL_EQUITY = "totalequity";
    protected final static String ROW_OFFSET_DEBT = "rowoffset";
    protected final static String COL_OFFSET_DEBT = "coloffset";
    protected final static String ISEQUITY = "isequity";
    protected final static String REGION = "region";
    protected final static String CURRENCY = "currency";
    protected final static String ISOUTGROUP = "isoutgroup";
    protected final static String CREDITOR_TYPE = "creditortype";
    protected final static String STARTINTDATE = "startintdate";
    protected final static String CREDITOR = "creditor";
    protected final static String INGROUP_SUBTOTAL = "ingroupsubtotal";
    protected final static String OUTGROUP_SUBTOTAL = "outgroupsubtotal";

    @Override
    public List<Object[]> getColumnItems() {

        List<Object[]> fields = new LinkedList<>();

        // The field names and their order match the final select in getDataSet.
        fields.add(new Object[]{ORGNAME, ResManager.loadKDString("单位名称", "MobileFinDebtSumDataListPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{OUTGROUP_SUBTOTAL, ResManager.loadKDString("集团外", "MobileFinDebtSumDataListPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{INGROUP_SUBTOTAL, ResManager.loadKDString("集团内", "MobileFinDebtSumDataListPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{TOTAL_EQUITY, ResManager.loadKDString("权益工具", "MobileFinDebtSumDataListPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{TOTAL_DEBT, ResManager.loadKDString("有息负债合计（不含权益）", "MobileFinDebtSumDataListPlugin_5", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});

        return fields;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {

        // paramMap must hold "orgview" and "org" as DynamicObjects and "basecurrency" as a Long;
        // if one is missing or of another type, this throws before any query runs.
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        Long currencyId = (Long) paramMap.get("basecurrency");

        // The subordinate org ids come from a cached lookup under the org view; the view and root
        // org are also passed to the finance query.
        List<Long> orgIdSet = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgViewId, Collections.singletonList(orgId), true);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);

        // The select keeps only the columns the helper calls below work with.
        DataSet allDs = FinanceDataHelper.getFinanceDataSet(this.getClass().getName(), orgIdSet, queryDate, currencyId, orgViewId, orgId)
                .select(new String[]{ORG, FINANCE_TYPE, SOURCE_TYPE, REPAY_AMOUNT, ROW_OFFSET_DEBT, COL_OFFSET_DEBT, ISEQUITY,
                        REGION, CURRENCY, ISOUTGROUP, CREDITOR_TYPE, STARTINTDATE, CREDITOR});

        // Order matters: the helper aggregates first and then filters, and only then is
        // removeAllZeroRow applied, so the amount field names must already exist.
        DataSet financeQueryDataset = FinDebtSumDataHelper.getFinanceQueryDataset(allDs, paramMap);
        financeQueryDataset = FinDebtSumDataHelper.filterResultDataSet(financeQueryDataset, paramMap);
        financeQueryDataset = DecisionAnlsHelper.removeAllZeroRow(financeQueryDataset, getAmountFields());

        // mixorgname is copied out as orgname and rowid as orgid; only orgname survives the final
        // select.
        return financeQueryDataset
                .addFields(new String[]{"mixorgname", "rowid"}, new String[]{ORGNAME, "orgid"})
                .select(new String[]{ORGNAME, OUTGROUP_SUBTOTAL, INGROUP_SUBTOTAL, TOTAL_EQUITY, TOTAL_DEBT});
    }

    @Override
    protected Set<String> getAmountFields() {
        // Anonymous HashSet subclass with an instance initializer; these are the same four amount
        // columns shown in the list.
        return new HashSet<String>() {
            {
                add(OUTGROUP_SUBTOTAL);
                add(INGROUP_SUBTOTAL);
                add(TOTAL_EQUITY);
                add(TOTAL_DEBT);
            }
        };
    }
}
