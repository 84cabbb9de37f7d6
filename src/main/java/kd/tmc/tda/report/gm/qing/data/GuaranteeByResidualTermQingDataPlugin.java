/*
 * Guarantee duty amounts per residual-term bucket, split into contracts secured by mortgage or pledge and
 * the others; a contract ended before the query date falls in the overdue bucket. A click on the
 * chart opens tda_gmresidualtermrpt with the clicked type.
 */
package kd.tmc.tda.report.gm.qing.data;

import java.util.Collections;
import java.util.List;

/**
 * @description 按剩余期限担保金额
 */
public class GuaranteeByResidualTermQingDataPlugin extends AbstractGuaranteeByTermQingDataPlugin {

    @Override
    protected String getTermType() {
        return "residual";
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_gmresidualtermrpt");
    }
}
