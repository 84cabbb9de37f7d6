/*
 * The payable note ranking: suppliers by the amount of the notes issued to them.
 */
package kd.tmc.tda.report.note.qing;

public class PayableBillAmountSupRankQingDataPlugin extends AbstractBillAmountCustRankQingDataPlugin {

    @Override
    protected String getRpType() {
        return "payablebill";
    }

    @Override
    protected String getLinkRptFormId() {
        return "tda_paybillamtsuprpt";
    }
}
