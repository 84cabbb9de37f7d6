/*
 * Base for Qing chart data plugins that rank customers or suppliers by accrued note amount; a
 * subclass picks the receivable or payable side through getRpType and the drill-through report
 * through getLinkRptFormId. getDataSet loads bills of types 5, 6 and 20 for the organisation and
 * its subordinates, labels each with its counterparty and a localized type name, attaches term
 * data and sums per type, counterparty, customtype and term. filterResultDataSet optionally
 * narrows by term type and term, adds an all row per counterparty and sorts by type.
 * fireLinkageInfo and updateShowParam set up the linked report with the matching caption and term
 * values.
 */
package kd.tmc.tda.report.note.qing;

import com.alibaba.fastjson.JSONObject;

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
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.DraftBillDataHelper;
import kd.tmc.tda.common.helper.TdaCommonHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.note.helper.DraftBillAmountHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description:票据收票客户/开票供应商排名-发生额表
 */
public abstract class AbstractBillAmountCustRankQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin {
    private static final String AMOUNT = "amount";
    private static final String BILLTYPE = "billtype";
    private static final String BILLTYPESORT = "billtypesort";
    private static final String BILLTYPENAME = "billtypename";
    private static final String DELIVERNAME = "delivername";
    private static final String RECEIVERNAME = "receivername";
    private static final String CUSTORSUPNAME = "custorsupname";
    /**
     * Compared with the subclass rpType to choose the receivable side: the counterparty becomes
     * the deliverer and the captions name the customer ranking.
     */
    public static final String RECEIVEBILL = "receivebill";
    /**
     * Custom parameter key under which fireLinkageInfo passes the first clicked id to the linked
     * report.
     */
    public static final String DISPLAYTYPE = "displayType";
    public static final String RPTYPE = "rptype";

    public List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        // Each entry is field key, localized caption, Qing field type number and false; the keys
        // match the columns that filterResultDataSet returns.
        field.add(new Object[]{BILLTYPE, ResManager.loadKDString("票据类型", "AbstractBillAmountCustRankQingDataPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{BILLTYPENAME, ResManager.loadKDString("票据类型名称", "AbstractBillAmountCustRankQingDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{CUSTORSUPNAME, ResManager.loadKDString("客户或供应商名称", "AbstractBillAmountCustRankQingDataPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{AMOUNT, ResManager.loadKDString("余额", "AbstractBillAmountCustRankQingDataPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{BILLTYPESORT, ResManager.loadKDString("票据类型排序", "AbstractBillAmountCustRankQingDataPlugin_6", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        return field;
    }

    /**
     * paramMap must carry orgview and org DynamicObjects and basecurrency as a Long; the cast
     * fails for any other basecurrency type.
     */
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        //获取所有参数
        Long orgviewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        // 获取当前情况的所有下级（包含）
        List<Long> allorgids = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgviewId, Collections.singletonList(orgId), true);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // rptype comes from the subclass, not from paramMap, and also decides which counterparty
        // name is used below.
        String rptype = getRpType();
        //本位币
        Long baseCurrency = (Long) paramMap.get("basecurrency");

        //获取所有数据
        DataSet allDs = DraftBillDataHelper.getBillAccruedDataSet(this.getClass().getName(), allorgids, queryDate, baseCurrency, orgviewId, rptype)
                //只取商业承兑、银行承兑、财司承兑
                .filter("billtype in ('5', '6', '20')")
                //取需要的字段
                .select(new String[]{BILLTYPE, AMOUNT, DELIVERNAME, RECEIVERNAME, RPTYPE, "registereddate", "issuedate"});

        //客户供应商名称
        if (RECEIVEBILL.equals(rptype)) {
            // On the receivable side the counterparty is the bill's deliverer; otherwise it is the
            // receiver.
            allDs = allDs.addField(DELIVERNAME, CUSTORSUPNAME);
        } else {
            allDs = allDs.addField(RECEIVERNAME, CUSTORSUPNAME);
        }

        //获取期限
        DataSet termData = DraftBillAmountHelper.getTermData(allDs, queryDate, rptype, null, null);

        //Billtype替换成具体的中文描述
        String billTypeStr = "case when billtype = '5' then %1$s when billtype = '20' then %2$s " +
                "when billtype = '6' then %3$s else %4$s end";

        // The localized strings carry their own single quotes so they act as string literals in
        // the expression; billtype 20, for example, gets the finance label. The groupBy below also
        // needs customtype and term, which must come from getTermData.
        termData = termData.addField(String.format(billTypeStr,
                ResManager.loadKDString("'商业承兑'", "AbstractBillBalanceCustRankQingDataPlugin_6", "tmc-tda-report", new Object[0]),
                ResManager.loadKDString("'财司承兑'", "AbstractBillBalanceCustRankQingDataPlugin_7", "tmc-tda-report", new Object[0]),
                ResManager.loadKDString("'银行承兑'", "AbstractBillBalanceCustRankQingDataPlugin_8", "tmc-tda-report", new Object[0]),
                ResManager.loadKDString("'其他'", "AbstractBillBalanceCustRankQingDataPlugin_9", "tmc-tda-report", new Object[0])), BILLTYPENAME);

        //分组求和
        return termData.groupBy(new String[]{BILLTYPE, BILLTYPENAME, CUSTORSUPNAME, "customtype", "term"}).sum(AMOUNT).finish();
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> filterParam) {

        //获取数据 客户类型&期限 用于联查赋值
        Pair<String, String> typeLinkValue = TdaCommonHelper.getTypeLinkValue(getPageCache(), filterParam, "termtype", "term");
        // Both values must be non-empty for the filter to apply; if either is missing, all terms
        // are kept.
        String termType = typeLinkValue.getLeft();
        String term = typeLinkValue.getRight();

        if (EmptyUtil.isNoEmpty(termType) && EmptyUtil.isNoEmpty(term)) {
            // 以参数方式传入过滤值
            Map<String, Object> filterValues = new HashMap<>(2);
            // The values are passed as named parameters instead of being concatenated into the
            // filter expression.
            filterValues.put("termTypeValue", termType);
            filterValues.put("termValue", term);
            ds = ds.filter("customtype = termTypeValue and term = termValue", filterValues);
        }

        // 需要全部数据和部分
        DataSet[] dataSets = ds.splitByFilter(new String[]{"true", "true"}, false);
        // splitByFilter with two always-true conditions yields two full copies: the first keeps
        // the per-type rows, and the second is summed per counterparty over all types and labelled
        // billtype all.
        DataSet allDataSet = dataSets[1].groupBy(new String[]{CUSTORSUPNAME}).sum(AMOUNT).finish()
                .addFields(new String[]{"'all'", ResManager.loadKDString("'全部'", "AbstractBillBalanceCustRankQingDataPlugin_10", "tmc-tda-report", new Object[0])}, new String[]{BILLTYPE, BILLTYPENAME})
                .select(new String[]{BILLTYPE, BILLTYPENAME, CUSTORSUPNAME, AMOUNT});
        //按全部数据的字段合并
        DataSet result = dataSets[0].select(allDataSet.getRowMeta().getFieldNames()).union(allDataSet);

        // The sort keys place the all rows first as 0, then types 5, 20 and 6 as 1, 2 and 3.
        // Example: a counterparty with 100 under type 5 and 50 under type 6 yields rows all 150, 5
        // 100, 6 50 in that order.
        String billTypeExpressionStr = "case when billtype = '5' then '1' when billtype = '20' then '2' when billtype = '6' then '3' else '0' end";
        result = result.addField(billTypeExpressionStr, BILLTYPESORT);
        result = result.orderBy(new String[]{BILLTYPESORT});
        return result;
    }


    /**
     * Subclasses return the rptype value; RECEIVEBILL selects the receivable wording and
     * counterparty.
     */
    protected abstract String getRpType();
    /**
     * 获取联查项目的form表单号
     */
    protected abstract String getLinkRptFormId();

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton(AMOUNT);
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        // Opens the linked report from the current session's view, with the caption matching the
        // receivable or payable side.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(getLinkRptFormId());
        String caption;
        String rpType = getRpType();
        if (RECEIVEBILL.equals(rpType)) {
            caption = ResManager.loadKDString("应收票据收票客户排名-发生额表", "AbstractBillAmountCustRankQingDataPlugin_4", "tmc-tda-report", new Object[0]);
        } else {
            caption = ResManager.loadKDString("应付票据开票供应商排名-发生额表", "AbstractBillAmountCustRankQingDataPlugin_5", "tmc-tda-report", new Object[0]);
        }
        parameter.setCaption(caption);

        //获取数据 客户类型&期限 用于联查赋值
        Pair<String, String> typeLinkValue = TdaCommonHelper.getTypeLinkValue(getPageCache(), null, "termtype", "term");
        String termType = typeLinkValue.getLeft();
        String term = typeLinkValue.getRight();

        parameter.getCustomParams().put("termtype", termType);
        parameter.getCustomParams().put("term", term);
        // ids must be non-empty, since get(0) throws on an empty list; the first clicked id
        // becomes displayType.
        parameter.getCustomParams().put(DISPLAYTYPE, ids.get(0));
        parameter.getCustomParams().put(RPTYPE, rpType);
        //获取标题
        parameter.getCustomParams().put("caption", caption);
        this.fireLinkageShowForm(view, parameter);
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        param.setFormId(getLinkRptFormId());
        String caption;
        String rpType = getRpType();
        if (RECEIVEBILL.equals(rpType)) {
            caption = ResManager.loadKDString("应收票据收票客户排名-发生额表", "AbstractBillAmountCustRankQingDataPlugin_4", "tmc-tda-report", new Object[0]);
        } else {
            caption = ResManager.loadKDString("应付票据开票供应商排名-发生额表", "AbstractBillAmountCustRankQingDataPlugin_5", "tmc-tda-report", new Object[0]);
        }
        param.setCaption(caption);

        Map<String, Object> customParams = param.getCustomParams();
        // Unlike fireLinkageInfo, this method takes the term values from paramMap.
        customParams.put("termtype", paramMap.get("termtype"));
        customParams.put("term", paramMap.get("term"));
        customParams.put(RPTYPE, rpType);
        //获取标题
        customParams.put("caption", caption);
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // billtype is returned as the primary key field for every reportId.
        return BILLTYPE;
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList(getLinkRptFormId());
    }


}
