/*
 * Builds the received-bill discount analysis by bank category, ranked by discount amount, for the
 * selected organisation and its subordinates. getDataSet loads the discount rows and keeps the
 * first date-range slice. It tags each row with a term, adds weighted-rate sums, gives billtype 20
 * and 5 rows fixed category names, and groups everything. filterResultDataSet narrows the rows to
 * one term and keeps the ten largest named billtype 6 banks. The rest go into an "other" row, the
 * relabelled categories are appended, and an average rate is derived. The linkage methods pass the
 * clicked date range to the linked organisation report.
 */
package kd.tmc.tda.report.note.qing;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.DraftBillDataHelper;
import kd.tmc.tda.common.helper.DraftBillUpdateFieldFunction;
import kd.tmc.tda.common.helper.TdaCommonHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

import org.apache.commons.lang3.tuple.Pair;

public class ReceiveBillDiscountBankQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {


    /**
     * Column names shared by getDataSet and filterResultDataSet, so renaming one must stay
     * consistent across both methods.
     */
    private static final String RECBODYBANKCATEID = "recbodybankcateid";
    private static final String RECBODYBANKCATENAME = "recbodybankcatename";
    private static final String AMOUNT = "amount";
    private static final String CUSTOMTYPE = "customtype";
    private static final String TERM = "term";
    private static final String BILLTYPE = "billtype";
    private static final String CLICK = "click";

    /**
     * Most named bank rows kept before the remaining billtype 6 rows are folded into the "other"
     * row.
     */
    private static final int TOP_NUM = 10;

    private static final String DISCOUNT_DAYS = "discountdays";
    private static final String DISCOUNT_RATE = "discountrate";
    private static final String DISCOUNT_INTEREST = "discountinterest";
    /**
     * MOLECULE is amount*days*rate and DENOMINATOR is amount*days, so their ratio is a rate
     * weighted by amount and days. For example, 100 for 30 days at 0.02 plus 200 for 60 days at
     * 0.03 gives 420 / 15000 = 0.028.
     */
    private static final String MOLECULE = "molecule";
    private static final String DENOMINATOR = "denominator";
    private static final String AVG_RATE = "avgrate";


    /**
     *列表
     */

    @Override
    public List<Object[]> getColumnItems() {
        // The list grows past its initial capacity to six entries, and their order sets the column
        // order. Each entry holds the field key, its label, the Qing type and a false flag.
        List<Object[]> field = new ArrayList<>(3);
        field.add(new Object[]{RECBODYBANKCATENAME,
                ResManager.loadKDString("银行类别", "ReceiveBillDiscountBankQingAnlsPlugin_0", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false});
        field.add(new Object[]{AMOUNT,
                ResManager.loadKDString("贴现金额", "ReceiveBillDiscountBankQingAnlsPlugin_1", "tmc-tda-report", new Object[0]),
                QingFieldType.Number.toNumber() ,false});
        field.add(new Object[]{DISCOUNT_INTEREST,
                ResManager.loadKDString("贴现利息", "ReceiveBillDiscountBankQingAnlsPlugin_7", "tmc-tda-report", new Object[0]),
                QingFieldType.Number.toNumber() ,false});
        field.add(new Object[]{AVG_RATE,
                ResManager.loadKDString("贴现利率", "ReceiveBillDiscountBankQingAnlsPlugin_8", "tmc-tda-report",  new Object[0]),
                QingFieldType.Number.toNumber() ,false});
        // The click column holds the "customtype_term" key used for drill-through, as returned by
        // getFormPrimaryKey.
        field.add(new Object[]{CLICK, ResManager.loadKDString("穿透字段", "InvestBankAmtQingAnlsPlugin_10", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber() ,false});
        field.add(new Object[]{"qingsort",
                ResManager.loadKDString("排序列", "ReceiveBillDiscountBankQingAnlsPlugin_2", "tmc-tda-report", new Object[0]),
                QingFieldType.Int.toNumber() ,false});
        return field;
    }


    @Override
    protected String otherRowName() {
        return ResManager.loadKDString("其他银行", "ReceiveBillDiscountBankQingAnlsPlugin_3", "tmc-tda-report", new Object[0]);
    }

    /**
     * The order matters: the split results are read by the same indexes. Index 0 keeps real bank
     * categories, and indexes 1 and 2 are renamed. The right side is a quoted literal because it
     * is passed to updateField as an expression.
     */
    private List<Pair<String, String>> getSplitFilter() {
        return Arrays.asList(Pair.of("billtype = '6'", ""),
                Pair.of("billtype = '20'", ResManager.loadKDString("'财务公司'", "ReceiveBillDiscountBankQingAnlsPlugin_4", "tmc-tda-report", new Object[0])),
                Pair.of("billtype = '5'", ResManager.loadKDString("'商业票据'", "ReceiveBillDiscountBankQingAnlsPlugin_5", "tmc-tda-report", new Object[0]))
        );
    }

    /**
     *数据底层
     */

    @Override

    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // Requires paramMap to carry "orgview" and "org" as DynamicObjects; if either is missing,
        // getLong fails with a null reference.
        Long orgviewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        List<Long> allorgids = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgviewId, Collections.singletonList(orgId), true);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        Long baseCurrency = (Long) paramMap.get("basecurrency");


        DataSet detaiData = DraftBillDataHelper.getRecBillDiscountDataSet(getClass().getName(), allorgids, queryDate, baseCurrency, orgviewId);


        // Only the first range slice is used; any other slices are ignored.
        DataSet[] detaiDatas = DraftBillDataHelper.getDateRangeDataSet(detaiData, queryDate, null, true);
        // TERM starts as an empty string and is then filled by dateTypeUpdateFunction relative to
        // queryDate.
        DataSet termTypeGroupDS = detaiDatas[0].addField("''", TERM);

        termTypeGroupDS = DraftBillUpdateFieldFunction.updateFields(termTypeGroupDS,
                new DraftBillUpdateFieldFunction[]{
                DraftBillUpdateFieldFunction.dateTypeUpdateFunction(queryDate, TERM)});

        List<Pair<String, String>> splitDataFilter = getSplitFilter();

        // The weighted products are computed per row before grouping, so the group sums stay
        // weighted by each bill's own amount and days.
        DataSet[] splitData = termTypeGroupDS.select(new String[]{RECBODYBANKCATEID
                , RECBODYBANKCATENAME, AMOUNT, CUSTOMTYPE, TERM, BILLTYPE,
                DISCOUNT_DAYS, DISCOUNT_RATE, DISCOUNT_INTEREST})
                .addFields(new String[]{AMOUNT + "*" + DISCOUNT_DAYS + "*" + DISCOUNT_RATE
                        , AMOUNT + "*" + DISCOUNT_DAYS}, new String[]{MOLECULE, DENOMINATOR})
                .splitByFilter(splitDataFilter.stream().map(p -> p.getLeft()).toArray(String[]::new), false);

        // The loop starts at 1 so billtype 6 rows keep their real bank names. Finance-company and
        // commercial rows get a fixed name and id "0", so each collapses into one group per term.
        for (int i = 1; i < splitDataFilter.size(); i++) {
            splitData[i] = splitData[i].updateField(RECBODYBANKCATENAME, splitDataFilter.get(i).getRight());
            splitData[i] = splitData[i].updateField(RECBODYBANKCATEID, "0");
        }

        // Assumes exactly three splits, matching getSplitFilter.
        DataSet unionData = splitData[0].union(new DataSet[]{splitData[1], splitData[2]});
        // Grouping by customtype, term and billtype keeps one row per bank per term. CLICK is
        // built after grouping, so it is identical within a group.
        unionData = unionData.select(new String[]{RECBODYBANKCATEID, RECBODYBANKCATENAME,
                        AMOUNT, CUSTOMTYPE, TERM, BILLTYPE, DISCOUNT_INTEREST, MOLECULE, DENOMINATOR})
                .groupBy(new String[]{RECBODYBANKCATEID, RECBODYBANKCATENAME, CUSTOMTYPE, TERM, BILLTYPE})
                .sum(AMOUNT).sum(DISCOUNT_INTEREST).sum(MOLECULE).sum(DENOMINATOR).finish()
                .addField("concat(" + CUSTOMTYPE + ",'_'," + TERM + ")", CLICK);

        return unionData;
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> filterParam) {
        String termType;
        String
                term;
        boolean mobile = isMobile();
        // On mobile the filter is always the month of the query date; isMobile is protected so
        // that a subclass can switch this on.
        if (mobile) {
            termType = "month";
            Date queryDate = DecisionAnlsHelper.getQueryDate(filterParam);
            term = DateUtils.formatString(queryDate, "yyyyMM");
        } else {
            Pair<String, String> typeLinkValue = TdaCommonHelper.getTypeLinkValue(getPageCache(), filterParam, "termtype", TERM);
            termType = typeLinkValue.getLeft();
            term = typeLinkValue.getRight();
        }
        // The filter applies only when both values are present. Otherwise every term stays, and
        // the same bank can appear once per term in the ranking.
        if (EmptyUtil.isNoEmpty(termType) && EmptyUtil.isNoEmpty(term)) {
            String filter = "customtype = '" + termType + "' and "
                    + TERM + " = '" + term + "'";
            ds = ds.filter(filter);
        }

        List<Pair<String, String>> splitDataFilter = getSplitFilter();
        DataSet[] splitData = ds.select(new String[]{RECBODYBANKCATEID, RECBODYBANKCATENAME, AMOUNT,
                CUSTOMTYPE, TERM, BILLTYPE,CLICK,DISCOUNT_INTEREST, MOLECULE, DENOMINATOR}
                ).splitByFilter(splitDataFilter.stream().map(p -> p.getLeft()).toArray(String[]::new), false);

        // Ties on amount are broken by id descending, so the top ten is deterministic. The id is
        // then dropped, so the builder's columns exclude it.
        DataSet rankData = splitData[0].orderBy(new String[]{AMOUNT + " desc", RECBODYBANKCATEID + " desc"});
        rankData = rankData.removeFields(new String[]{RECBODYBANKCATEID});
        // The builder's column order is name, amount, customtype, term, billtype, click, interest,
        // molecule, denominator. The "other" row array below must follow it.
        DataSetBuilder builder = Algo.create("AbstractRankAnlsQingDataPlugin.rebuildRankData")
                .createDataSetBuilder(rankData.getRowMeta());
        int i = 0;
        BigDecimal otherSum = new BigDecimal(0);
        BigDecimal otherInterest = new BigDecimal(0);
        BigDecimal otherMolecule = new BigDecimal(0);
        BigDecimal otherDenominator = new BigDecimal(0);

        // Rows without a bank name go into "other" without using a top slot.
        for (Row row : rankData) {
            if (EmptyUtil.isEmpty(row.getString(RECBODYBANKCATENAME))) {
                otherSum = otherSum.add(row.getBigDecimal(AMOUNT));
                otherInterest = otherInterest.add(row.getBigDecimal(DISCOUNT_INTEREST));
                otherMolecule = otherMolecule.add(row.getBigDecimal(MOLECULE));
                otherDenominator = otherDenominator.add(row.getBigDecimal(DENOMINATOR));
                continue;
            }

            // Example: with 13 named banks the first 10 are kept and the last 3 are summed into
            // "other".
            if (i < TOP_NUM) {
                builder.append(row);
                i++;
            } else {
                otherSum = otherSum.add(row.getBigDecimal(AMOUNT));
                otherInterest = otherInterest.add(row.getBigDecimal(DISCOUNT_INTEREST));
                otherMolecule = otherMolecule.add(row.getBigDecimal(MOLECULE));
                otherDenominator = otherDenominator.add(row.getBigDecimal(DENOMINATOR));
            }
        }

        // The "other" row is added only when its amount is positive. It is stamped billtype "6"
        // with the current term and a matching click key.
        if (BigDecimal.ZERO.compareTo(otherSum) < 0) {
            builder.append(new Object[]{otherRowName(), otherSum,
                    termType, term,"6",termType + "_" + term ,
                    otherInterest, otherMolecule, otherDenominator});
        }

        if (splitData.length > 1) {
            for (int j = 1; j < splitData.length; j++) {
                // Finance-company and commercial rows are appended after the ranking, so they
                // never count toward the top ten.
                DataSet tempData = splitData[j].removeFields(new String[]{RECBODYBANKCATEID});

                for (Row tempDatum : tempData) {
                    builder.append(tempDatum);
                }
            }
        }

        DataSet resultSet = builder.build();

        // Rate is computed after the "other" row is added, so that row also gets the weighted rate
        // of what it absorbed. A null or zero in either sum yields 0.0 instead of dividing.
        return resultSet.addField("case when " + MOLECULE + " is null or " + MOLECULE + " = 0.0 or "
                +DENOMINATOR + " is null or " + DENOMINATOR + " = 0.0"
                + " then 0.0 else " + MOLECULE +" / " + DENOMINATOR + " end", AVG_RATE);
    }
    @Override
    protected Set<String> getAmountFields() {
        // Only amount and interest are reported as amount fields; the rate and the weighted sums
        // are not.
        Set<String> fields = new HashSet<>(4);
        fields.add(AMOUNT);
        fields.add(DISCOUNT_INTEREST);
        return fields;
    }

    @Override
    protected List<String> getLinkReport() {
        // Drill-through target report for a clicked bank row.
        return Collections.singletonList("tda_recdiscountorgrpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // The click column is the key for every linked report id.
        return CLICK;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        // Opens formId with the first id as "dateRange". An empty ids list fails at get(0).
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        param.getCustomParams().put("dateRange", ids.get(0));
        param.setFormId(formId);
        fireLinkageShowForm(view, param);
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        // Copies the fifth clicked value as "dateRange" only when at least five values exist;
        // otherwise param is left unchanged.
        JSONArray data = clickArgs.getJSONArray("data");
        if (data != null && data.size() > 4) {
            param.getCustomParams().put("dateRange", data.get(4));
        }

    }
    /**
     * Returns false here, so the desktop termtype and term filter is used.
     */
    protected boolean isMobile() {
        return false;
    }
}
