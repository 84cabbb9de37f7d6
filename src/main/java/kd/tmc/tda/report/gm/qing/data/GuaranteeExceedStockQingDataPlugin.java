/*
 * Builds the dataset behind a chart of guarantee contract amounts split by shareholding ratio.
 * Contract rows are totalled per exceed-ratio flag, financing class and guarantee way, and missing
 * combinations are padded with zero rows. Each row's duty amount then lands in either the exceed
 * column or the within-ratio column. Localized labels replace the raw codes, but the raw codes are
 * first kept in param and isfinancecode, so a click can drill into tda_exceedstocksumrpt through
 * fireLinkageInfo.
 */
package kd.tmc.tda.report.gm.qing.data;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.enums.GuaranteeWayEntityEnum;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.gm.helper.GuaranteeReportHelper;

/**
 * 担保合同额度按股比统计表
 * 
 */
public class GuaranteeExceedStockQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String PARAM = "param";

    /**
     * Each entry is a field key, a localized caption, a Qing field type and a false flag; the keys
     * must match the columns that getDataSet finally produces.
     */
    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<Object[]>();
        field.add(new Object[] { "totalamount",
                ResManager.loadKDString("担保合同总额", "GuaranteeExceedStockQingDataPlugin_1", "tmc-tda-report", new Object[0]),
                QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "stockamount",
                ResManager.loadKDString("按股比", "GuaranteeExceedStockQingDataPlugin_2", "tmc-tda-report", new Object[0]),
                QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "exceedstock",
                ResManager.loadKDString("超股比", "GuaranteeExceedStockQingDataPlugin_3", "tmc-tda-report", new Object[0]),
                QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "isfinance",
                ResManager.loadKDString("是否融资类", "GuaranteeExceedStockQingDataPlugin_4", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false });
        field.add(new Object[] { "isexceed",
                ResManager.loadKDString("是否超股比", "GuaranteeExceedStockQingDataPlugin_5", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false });
        // param carries the raw isfinance and ismortgagetype codes joined by a comma, for example
        // finance,ensuretype, and getFormPrimaryKey names it as the row key.
        field.add(new Object[] { "param",ResManager.loadKDString("参数", "GuaranteeExceedStockQingDataPlugin_6", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false });
        field.add(new Object[] { "dutyamount",
                ResManager.loadKDString("担保责任总额", "GuaranteeExceedStockQingDataPlugin_7", "tmc-tda-report", new Object[0]),
                QingFieldType.Number.toNumber(), false });
        field.add(new Object[] { "ismortgagetype",
                ResManager.loadKDString("是否含抵质押", "GuaranteeContractGuaranteedPlugin_12", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false });
        // isfinancecode keeps the raw finance or nofinance code, because getDataSet overwrites
        // isfinance with a display label.
        field.add(new Object[] { "isfinancecode",
                ResManager.loadKDString("是否融资类编码", "GuaranteeContractGuaranteedPlugin_19", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false });
        return field;
    }

    /**
     * After grouping, every combination of the two exceed flags, two financing classes and four
     * guarantee ways is present, so the chart shows zero categories instead of dropping them; the
     * result has at least 16 rows, one per combination.
     */
    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        //担保合同明细
        DataSet allDs = GuaranteeReportHelper.getGuaranteeContractDataSet(paramMap, getOrgIds(paramMap));
        //主要用于保留isexceedstock
        allDs = allDs.groupBy(new String[] { "isexceedstock", "isfinance", "guaranteeway" }).sum("amount").sum("dutyamount")
                .finish();
        // 补齐缺少的行
        allDs = dealEmptyRow(allDs);
        // Mortgage and pledge guarantees count as mortgagetype, and every other way, including
        // ensure and ensuamt, falls into ensuretype.
        String ismortgageType = String.format(
                "case when guaranteeway='%1$s' or guaranteeway='%2$s' then 'mortgagetype' else 'ensuretype' end", GuaranteeWayEntityEnum.MORTGAGE.getValue(),
                GuaranteeWayEntityEnum.PLEDGE.getValue());
        allDs = allDs.addField(ismortgageType, "ismortgagetype");
        // The duty amount goes to exactly one ratio column: a row with isexceedstock true and
        // dutyamount 30 gives exceedstock 30 and stockamount 0, and false reverses them. isexceed
        // starts as a blank placeholder that is filled in below, and amount is renamed
        // totalamount.
        String props = "isexceedstock,isfinance,guaranteeway,ismortgagetype,amount totalamount,dutyamount,' ' isexceed,case when isexceedstock=true then dutyamount else 0 end as exceedstock,case when isexceedstock=false then dutyamount else 0 end as stockamount";
        allDs = allDs.select(props);
        
        // 设置参数及是否融资类编码
        allDs = allDs.addFields(new String[] { "CONCAT(isfinance + ',' +  ismortgagetype)", "isfinance" }, new String[] { "param", "isfinancecode" });
        // The raw codes must be copied into param and isfinancecode before this update. Here
        // isfinance is replaced by its localized label and would no longer read finance or
        // nofinance.
        String isexceedStr = String.format("case when isexceedstock=true then '%1$s' when isexceedstock=false then '%2$s' end", getExceedstock(),
                getStockamount());
        String isfinanceStr = String.format("case when isfinance='finance' then '%1$s' when isfinance='nofinance' then '%2$s' end",
                GuaranteeReportHelper.getFinanceType(), GuaranteeReportHelper.getNoFinanceType());
        return allDs.updateFields(new String[] { "isexceed", "isfinance" }, new String[] { isexceedStr, isfinanceStr });
    }

    /**
     * There is only one drill target, and it matches the form id that fireLinkageInfo opens.
     */
    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_exceedstocksumrpt");
    }

    /**
     * For every report id, the clicked row is identified by its param field, which holds an
     * isfinance,ismortgagetype pair such as nofinance,mortgagetype.
     */
    @Override
    protected String getFormPrimaryKey(String reportId) {
        return "param";
    }

    /**
     * After the base handling, opens tda_exceedstocksumrpt in the current page's view and passes
     * the clicked ids unchanged under exceedstocktype. GuaranteeOrgDiagramDataPlugin fills the
     * same custom parameter key with its own list of pairs.
     */
    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("tda_exceedstocksumrpt");
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("exceedstocktype", ids);
        parameter.setCustomParams(customParams);
        fireLinkageShowForm(view, parameter);
    }

    /**
     * Lists the numeric columns produced by getDataSet for the base class's amount handling;
     * isexceed and the code columns are text and stay out.
     */
    @Override
    protected Set<String> getAmountFields() {
        Set<String> fields = new HashSet<>(8);
        fields.add("totalamount");
        fields.add("stockamount");
        fields.add("exceedstock");
        fields.add("dutyamount");
        return fields;
    }

    /**
     * 超股比
     */
    private String getExceedstock() {
        return ResManager.loadKDString("超股比", "GuaranteeExceedStockQingDataPlugin_3", "tmc-tda-report", new Object[0]);
    }

    /**
     * 按股比
     */
    private String getStockamount() {
        return ResManager.loadKDString("按股比", "GuaranteeExceedStockQingDataPlugin_2", "tmc-tda-report", new Object[0]);
    }

    /**
     * 对 isexceedstock、isfinance、guaranteeway 的每种组合，若数据集中没有对应的行，则补一行金额为0的数据
     * 
     * @param ds 原始数据集
     * @return 返回经过补充后的原始数据集
     */
    private DataSet dealEmptyRow(DataSet ds) {
        // These three lists define the padded grid; a guarantee way that is not listed here is
        // never padded.
        List<String> isexceedstock = Arrays.asList("true", "false");
        List<String> isfinance = Arrays.asList("finance", "nofinance");
        List<String> guaranteeway = Arrays.asList(GuaranteeWayEntityEnum.ENSURE.getValue(), GuaranteeWayEntityEnum.ENSUAMT.getValue(),
                GuaranteeWayEntityEnum.MORTGAGE.getValue(), GuaranteeWayEntityEnum.PLEDGE.getValue());
        // The row meta is read from the grouped dataset, so padded rows share its field names and
        // types.
        RowMeta rowMeta = ds.getRowMeta();
        for (int i = 0; i < isexceedstock.size(); i++) {
            for (int j = 0; j < isfinance.size(); j++) {
                for (int k = 0; k < guaranteeway.size(); k++) {
                    String filterConditions = String.format("isexceedstock=%1$s and isfinance='%2$s' and guaranteeway='%3$s'", isexceedstock.get(i),
                            isfinance.get(j), guaranteeway.get(k));
                    // The check filters a copy so that ds itself is not consumed by it. A zero row
                    // is unioned in only when no row matches, so existing totals are never
                    // altered.
                    if (DecisionAnlsHelper.checkEmptyAndClose(ds.copy().filter(filterConditions))) {
                        // The five values follow the grouped column order: the three group keys,
                        // then the amount and dutyamount sums, both zero.
                        DataSet bizDs = DecisionAnlsHelper.createRow(this.getClass().getName(), rowMeta.getFieldNames(), rowMeta.getDataTypes(),
                                Collections.singletonList(new Object[] { isexceedstock.get(i), isfinance.get(j), guaranteeway.get(k), 0d, 0d }));
                        ds = ds.union(bizDs);
                    }
                }
            }
        }
        return ds;
    }

    /**
     * Decimal cells are rounded half up to five places, so 1.234565 becomes 1.23457; any other
     * value is shown as it is.
     */
    @Override
    protected Object translateCellDisplay(String field, Object value, Row rs) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal)value).setScale(5, BigDecimal.ROUND_HALF_UP);
        }
        return value;
    }
}
