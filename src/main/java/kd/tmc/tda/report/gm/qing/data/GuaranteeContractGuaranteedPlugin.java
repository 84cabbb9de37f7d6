/*
 * Guarantee duty per financing class and mortgage type, split by the guaranteed party: an org of
 * the group (inneramount) or a party outside it (noinneramount). isfinance shows the class label
 * and isfinancecode keeps its code.
 */
package kd.tmc.tda.report.gm.qing.data;

import java.util.Arrays;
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
 * @description 被担保方集团内外担保金额
 */
public class GuaranteeContractGuaranteedPlugin extends AbstractDecisionAnlsQingDataPlugin {

    /**
     * Column keys match the fields that getDataSet returns after addFinanceLabel adds
     * isfinancecode.
     */
    @Override
    public List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[] {"isfinance", ResManager.loadKDString("是否融资类", "GuaranteeContractGuaranteedPlugin_4", TMC_TDA_REPORT),
                QingFieldType.String.toNumber(), false});
        field.add(new Object[] {"ismortgagetype", ResManager.loadKDString("是否含抵质押", "GuaranteeContractGuaranteedPlugin_12", TMC_TDA_REPORT),
                QingFieldType.String.toNumber(), false});
        field.add(new Object[] {"inneramount", ResManager.loadKDString("集团内担保", "GuaranteeContractGuaranteedPlugin_1", TMC_TDA_REPORT),
                QingFieldType.Number.toNumber(), false});
        field.add(new Object[] {"noinneramount", ResManager.loadKDString("集团外担保", "GuaranteeContractGuaranteedPlugin_2", TMC_TDA_REPORT),
                QingFieldType.Number.toNumber(), false});
        field.add(new Object[] {"dutyamount", ResManager.loadKDString("担保责任金额", "GuaranteeContractGuaranteedPlugin_3", TMC_TDA_REPORT),
                QingFieldType.Number.toNumber(), false});
        field.add(new Object[] {"isfinancecode", ResManager.loadKDString("是否融资类编码", "GuaranteeContractGuaranteedPlugin_19", TMC_TDA_REPORT),
                QingFieldType.String.toNumber(), false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // Rows are the contracts in force on the query date, and amount and dutyamount are already
        // in the report currency.
        DataSet ds = GuaranteeReportHelper.getGuaranteeContractDataSet(paramMap, getOrgIds(paramMap));
        // ismortgagetype must be added before the select below, because select keeps only the
        // fields it lists.
        ds = GuaranteeReportHelper.addMortgageType(ds);
        // 被担保方在集团内外的担保责任
        ds = ds.select("isfinance, ismortgagetype, case when isinner=true then dutyamount else 0 end inneramount, "
                + "case when isinner=false then dutyamount else 0 end noinneramount, dutyamount");
        // isinner is true or false on each contract row, so each duty amount lands in exactly one
        // of the two columns and inneramount plus noinneramount equals dutyamount in each group,
        // e.g. inner 500 and outer 200 give 500, 200 and 700.
        ds = ds.groupBy(new String[] {"isfinance", "ismortgagetype"}).sum("inneramount").sum("noinneramount").sum("dutyamount")
                .finish();
        // addFinanceLabel copies the code into isfinancecode before it replaces isfinance with a
        // label, and sorting by the code puts finance before nofinance and ensuretype before
        // mortgagetype in every language.
        return GuaranteeReportHelper.addFinanceLabel(ds).orderBy(new String[] {"isfinancecode", "ismortgagetype"});
    }

    @Override
    protected Set<String> getAmountFields() {
        // All three duty columns are amounts; the grouping columns are not.
        return new HashSet<>(Arrays.asList("inneramount", "noinneramount", "dutyamount"));
    }
}
