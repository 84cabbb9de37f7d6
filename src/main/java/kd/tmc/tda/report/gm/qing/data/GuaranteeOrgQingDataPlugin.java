/*
 * Guarantee duty per guarantor organisation: for each org's short name, financing class and
 * mortgage type, the duty within the guarantor's share ratio (stockamount), beyond it
 * (exceedstock) and in all. isfinance shows the class label and isfinancecode keeps its code.
 */
package kd.tmc.tda.report.gm.qing.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.gm.helper.GuaranteeReportHelper;

/**
 * @description 担保责任单位分布
 */
public class GuaranteeOrgQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    /**
     * Column keys match the grouped fields that getDataSet returns, plus isfinancecode from
     * addFinanceLabel.
     */
    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> columnItems = new LinkedList<>();
        columnItems.add(new Object[] {"simplename", ResManager.loadKDString("组织简称", "GuaranteeOrgQingDataPlugin_2", TMC_TDA_REPORT),
                QingFieldType.String.toNumber(), false});
        columnItems.add(new Object[] {"isfinance", ResManager.loadKDString("融资分类", "GuaranteeOrgQingDataPlugin_3", TMC_TDA_REPORT),
                QingFieldType.String.toNumber(), false});
        columnItems.add(new Object[] {"ismortgagetype", ResManager.loadKDString("是否含抵质押", "GuaranteeOrgQingDataPlugin_4", TMC_TDA_REPORT),
                QingFieldType.String.toNumber(), false});
        columnItems.add(new Object[] {"exceedstock", ResManager.loadKDString("超股比担保", "GuaranteeOrgQingDataPlugin_5", TMC_TDA_REPORT),
                QingFieldType.Number.toNumber(), false});
        columnItems.add(new Object[] {"stockamount", ResManager.loadKDString("按股比担保", "GuaranteeOrgQingDataPlugin_6", TMC_TDA_REPORT),
                QingFieldType.Number.toNumber(), false});
        columnItems.add(new Object[] {"dutyamount", ResManager.loadKDString("担保责任金额", "GuaranteeOrgQingDataPlugin_8", TMC_TDA_REPORT),
                QingFieldType.Number.toNumber(), false});
        columnItems.add(new Object[] {"isfinancecode", ResManager.loadKDString("融资分类编码", "GuaranteeOrgQingDataPlugin_9", TMC_TDA_REPORT),
                QingFieldType.String.toNumber(), false});
        return columnItems;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // simplename comes from a left join on bos_org, so contracts whose org has no match get a
        // null name and are grouped together.
        DataSet ds = GuaranteeReportHelper.getGuaranteeContractDataSet(paramMap, getOrgIds(paramMap));
        // ismortgagetype is added before the select, which keeps only the fields it names.
        ds = GuaranteeReportHelper.addMortgageType(ds);
        // 超股比与按股比的担保责任
        ds = ds.select("simplename, isfinance, ismortgagetype, case when isexceedstock=true then dutyamount else 0 end exceedstock, "
                + "case when isexceedstock=false then dutyamount else 0 end stockamount, dutyamount");
        // The whole duty of a contract goes to exceedstock when its amount passes debtamount ×
        // stockratio / 100, not only the excess. For example, amount 1000 against debt 2000 at 30%
        // has a limit of 600, so its full duty counts as exceedstock. A null debt or ratio gives a
        // limit of 0.
        ds = ds.groupBy(new String[] {"simplename", "isfinance", "ismortgagetype"}).sum("exceedstock").sum("stockamount")
                .sum("dutyamount").finish();
        // Sorting by the code isfinancecode rather than the localized isfinance label keeps the
        // same order in every language.
        return GuaranteeReportHelper.addFinanceLabel(ds).orderBy(new String[] {"simplename", "isfinancecode", "ismortgagetype"});
    }

    /** sumamount is the total that the diagram plug-ins add. */
    @Override
    protected Set<String> getAmountFields() {
        return new HashSet<>(Arrays.asList("exceedstock", "stockamount", "dutyamount", "sumamount"));
    }

    @Override
    protected List<String> getLinkReport() {
        // A click on the chart opens this summary report.
        return Collections.singletonList("tda_exceedstocksumrpt");
    }
}
