/*
 * The detail shown by the common tree-detail report (tda_treedetailcommonrpt) for the report forms that offer
 * one: the entity of the detail rows and the caption of the detail page.
 */
package kd.tmc.tda.common.constant;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.tuple.Pair;

public class MetaToDetailPluginMap {

    private static final String FINANCEING_COST = "tda_financeingcostrpt";

    /** Report forms whose detail is the one of another form: the financing cost reports share one. */
    public static Map<String, Object> getSamePluginMap() {
        Map<String, Object> map = new HashMap<>(4);
        map.put("tda_financeingcostcurrencyrpt", FINANCEING_COST);
        map.put("tda_financeingcosttermrpt", FINANCEING_COST);
        map.put("tda_financeingcostbankrpt", FINANCEING_COST);
        return map;
    }

    /**
     * The detail of the form: "plugin" pairs the entity of the detail rows with the caption of the detail page;
     * without a detail for the form the map holds no "plugin".
     */
    public static Map<String, Object> getPluginInfoSetCaption(String entity) {
        Map<String, Object> info = new HashMap<>(4);
        info.put("entity", entity);
        if (FINANCEING_COST.equals(entity)) {
            info.put("plugin", Pair.of("tda_findebt",
                    ResManager.loadKDString("融资成本明细", "MetaToDetailPluginMap_0", "tmc-tda-common", new Object[0])));
        }
        return info;
    }
}
