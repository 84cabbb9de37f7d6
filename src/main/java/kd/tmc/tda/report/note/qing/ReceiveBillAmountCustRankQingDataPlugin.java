/*
 * The receivable note ranking: customers by the amount of the notes received from them.
 */
package kd.tmc.tda.report.note.qing;

public class ReceiveBillAmountCustRankQingDataPlugin extends AbstractBillAmountCustRankQingDataPlugin {

    @Override
    protected String getRpType() {
        return RECEIVEBILL;
    }

    @Override
    protected String getLinkRptFormId() {
        return "tda_recbillamtcustrpt";
    }
}
