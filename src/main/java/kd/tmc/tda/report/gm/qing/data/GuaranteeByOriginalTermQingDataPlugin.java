/*
 * Guarantee duty amounts per original-term bucket, split into contracts secured by mortgage or pledge and
 * the others; the term runs from the begin date to the end date. A click on the chart opens
 * tda_gmoriginaltermrpt with the clicked type.
 */
package kd.tmc.tda.report.gm.qing.data;

import java.util.Collections;
import java.util.List;

/**
 * @description 按原始期限担保金额
 */
public class GuaranteeByOriginalTermQingDataPlugin extends AbstractGuaranteeByTermQingDataPlugin {

    @Override
    protected String getTermType() {
        return "original";
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_gmoriginaltermrpt");
    }
}
