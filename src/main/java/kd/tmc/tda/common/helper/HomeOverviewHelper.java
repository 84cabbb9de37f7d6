/*
 * The home page's default query parameters.
 */
package kd.tmc.tda.common.helper;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;

public class HomeOverviewHelper {

    /**
     * Puts the home page's defaults into the map: the first org view, its root org, that org's base
     * currency (its id as basecurrency) and today's date.
     */
    public static void getParamMap(Map paramMap) {
        DataSet views = QueryServiceHelper.queryDataSet("HomeOverviewHelper.orgview", "bos_org_viewschema", "id", null, "id");
        if (!views.hasNext()) {
            return;
        }
        Long orgViewId = views.next().getLong("id");
        DynamicObject org = BusinessDataServiceHelper.loadSingle(Long.valueOf(TmcOrgDataHelper.getOrgRootId(orgViewId)), "bos_org");
        paramMap.put("orgview", BusinessDataServiceHelper.loadSingle(orgViewId, "bos_org_viewschema"));
        paramMap.put("org", org);
        paramMap.put("currency", org.getDynamicObject("basecurrency"));
        paramMap.put("basecurrency", org.getDynamicObject("basecurrency").getLong("id"));
        paramMap.put("querydate", DateUtils.getDataFormat(new Date(), false));
    }

    /**
     * A report opened from a page that the home page opened (pc_main_console, tda_overview or tda_apphome)
     * is marked as opened from home and belongs to the decision-analysis app.
     */
    public static void hyperLinkClickFromHome(IFormView view, ReportShowParameter param) {
        IFormView parent = view.getParentView();
        if (parent instanceof FormView
                && Arrays.asList("pc_main_console", "tda_overview", "tda_apphome").contains(((FormView) parent).getFormId())) {
            param.getCustomParams().put("home", Boolean.TRUE);
            param.setAppId(TmcAppEnum.TDA.getValue());
        }
    }
}
