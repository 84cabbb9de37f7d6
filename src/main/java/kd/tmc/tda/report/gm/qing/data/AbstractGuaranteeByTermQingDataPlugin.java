/*
 * Computes guarantee duty amounts bucketed by term, separated into contracts secured by mortgage
 * or pledge and all other contracts. getDataSet loads guarantee contracts for the selected
 * organizations and tags each one with a type. The helper assigns a term bucket based on the
 * subclass's getTermType and the query date. Amounts are summed per bucket and type, and a zero
 * row is added for every bucket that is missing. Linkage and drill-through both pass on the term
 * type and the mortgage-type values so the target report can filter the same way.
 */
package kd.tmc.tda.report.gm.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.enums.GuaranteeTermEnum;
import kd.tmc.tda.common.enums.GuaranteeWayEntityEnum;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.gm.helper.GuaranteeReportHelper;

/**
 * @description 按原始/剩余期限担保金额
 */
public abstract class AbstractGuaranteeByTermQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    // 字段
    private static final String DUTYAMOUNT = "dutyamount";
    private static final String TERM = "term";
    private static final String TERMSORT = "termsort";
    private static final String IS_MORTGAGE_TYPE = "ismortgagetype";

    /**
     * Subclasses remove index 3, so ismortgagetype must stay the fourth entry.
     */
    public List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[] {DUTYAMOUNT,
                ResManager.loadKDString("担保责任金额", "GuaranteeByOriginalTermQingDataPlugin_0",
                        "tmc-tda-report"),
                QingFieldType.Number.toNumber(), false});
        field.add(new Object[] {TERM, ResManager
                .loadKDString("期限", "GuaranteeByOriginalTermQingDataPlugin_1", "tmc-tda-report"),
                QingFieldType.String.toNumber(), false});
        field.add(new Object[] {TERMSORT, ResManager
                .loadKDString("期限排序", "GuaranteeByOriginalTermQingDataPlugin_2", "tmc-tda-report"),
                QingFieldType.Number.toNumber(), false});
        field.add(new Object[] {IS_MORTGAGE_TYPE, ResManager
                .loadKDString("是否含抵质押", "GuaranteeByOriginalTermQingDataPlugin_3", "tmc-tda-report"),
                QingFieldType.String.toNumber(), false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DataSet allDs = GuaranteeReportHelper.getGuaranteeContractDataSet(paramMap, getOrgIds(paramMap));
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);

        allDs = allDs.select(new String[] {DUTYAMOUNT, "enddate", "begindate", "guaranteeway"});
        // 增加列判断是否含抵质押
        String isMortgageType =
                String.format("case when guaranteeway='%1$s' or guaranteeway='%2$s' then 'mortgagetype' else 'ensuretype' end",
                        GuaranteeWayEntityEnum.MORTGAGE.getValue(), GuaranteeWayEntityEnum.PLEDGE.getValue());
        // Example: a contract whose guaranteeway is the mortgage or pledge value becomes
        // mortgagetype. Every other way, including null, falls to the else branch and becomes
        // ensuretype.
        allDs = allDs.addField(isMortgageType, IS_MORTGAGE_TYPE);

        // The helper must supply the term and termsort columns, because the grouping below reads
        // both of them.
        allDs = GuaranteeReportHelper.addTermByType(allDs, getTermType(), queryDate, true);
        // The grouped result is ordered term, termsort, ismortgagetype, dutyamount, and the zero
        // rows built in addEmptyRange depend on this order.
        allDs = allDs.groupBy(new String[] {TERM, TERMSORT, IS_MORTGAGE_TYPE}).sum(DUTYAMOUNT).finish();

        return addEmptyRange(allDs);
    }

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton(DUTYAMOUNT);
    }

    /**
     * 钻取时根据该列进行钻取
     */
    @Override
    protected String getFormPrimaryKey(String reportId) {
        // Drilling from the chart uses this column, so a clicked point identifies a mortgage type
        // rather than a term.
        return IS_MORTGAGE_TYPE;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(formId);
        // The clicked ids are mortgage-type values taken from the column given by
        // getFormPrimaryKey. They are passed on together with the term type.
        parameter.getCustomParams().put("termType", getTermType());
        // 点击需要对比的字段
        parameter.getCustomParams().put(IS_MORTGAGE_TYPE, ids);

        fireLinkageShowForm(view, parameter);
    }

    /**
     * 报表穿透
     */
    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache,
            Map<String, Object> paramMap) {
        Map<String, Object> customParams = param.getCustomParams();
        String termType = getTermType();
        customParams.put("termType", termType);

        // 将type 放入参数
        String ensureType = (String) paramMap.get("ensuretype");

        // Any value other than "ensuretype", including a missing parameter, sends both types to
        // the target report.
        List<String> typeList = "ensuretype".equals(ensureType) ? Collections.singletonList("ensuretype")
                : Arrays.asList("ensuretype", "mortgagetype");

        customParams.put(IS_MORTGAGE_TYPE, typeList);

        // Every term type other than "original" opens the residual-term report.
        String formId = "original".equals(termType) ? "tda_gmoriginaltermrpt" : "tda_gmresidualtermrpt";
        param.setFormId(formId);
    }

    /**
     * Returns the term type. "original" changes the target form and skips the overdue bucket, and
     * it is also passed to GuaranteeReportHelper.addTermByType.
     */
    protected abstract String getTermType();

    /**
     * 期限范围排序指定，需要补齐数据保证图表正常展示
     */
    private DataSet addEmptyRange(DataSet ds) {
        // These are the two values produced by the case expression in getDataSet. Every listed
        // bucket should have a row for both of them.
        List<String> isMortgageTypes = Arrays.asList("mortgagetype", "ensuretype");
        RowMeta rowMeta = ds.getRowMeta();
        for (GuaranteeTermEnum guaranteeTermEnum : GuaranteeTermEnum.values()) {
            // 原始期限不补逾期区间
            if ("original".equals(getTermType()) && GuaranteeTermEnum.OVERDUE == guaranteeTermEnum) {
                continue;
            }
            // Unknown terms are never zero-filled, so they only appear when real rows fall into
            // them.
            if (GuaranteeTermEnum.UNKNOWN == guaranteeTermEnum) {
                continue;
            }
            for (String isMortgageType : isMortgageTypes) {
                String filterConditions = String.format("termsort=%1$s and ismortgagetype='%2$s'",
                        guaranteeTermEnum.getIndex(), isMortgageType);
                // The filter runs on a copy so that ds itself can still be unioned afterwards.
                // When a bucket and type pair has no rows, a single zero row is added for it.
                if (DecisionAnlsHelper.checkEmptyAndClose(ds.copy().filter(filterConditions))) {
                    // The values follow the grouped row order: bucket text, sort index, type and a
                    // 0.0 amount.
                    DataSet bizDs = DecisionAnlsHelper.createRow(this.getClass().getName(), rowMeta.getFieldNames(),
                            rowMeta.getDataTypes(), Collections.singletonList(new Object[] {guaranteeTermEnum.getText().loadKDString(),
                                    guaranteeTermEnum.getIndex(), isMortgageType, 0.0}));
                    ds = ds.union(bizDs);
                }
            }
        }
        return ds;
    }
}
