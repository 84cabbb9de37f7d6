/*
 * Display names shared by the settlement reports.
 */
package kd.tmc.tda.report.settle.common;

import kd.bos.dataentity.resource.ResManager;

public class SettleConst {

    /** Name of the area code "domestic". */
    public static String getDomesticType() {
        return ResManager.loadKDString("境内", "SettleConst_0", "tmc-tda-report", new Object[0]);
    }

    /** Name of the area code "overseas". */
    public static String getForeignType() {
        return ResManager.loadKDString("境外", "SettleConst_1", "tmc-tda-report", new Object[0]);
    }
}
