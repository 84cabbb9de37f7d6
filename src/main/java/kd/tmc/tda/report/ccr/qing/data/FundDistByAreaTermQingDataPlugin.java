/*
 * Produces the Qing analysis dataset of collected funds broken down by country and by city for
 * each term. getDataSet loads fund rows for the selected orgs and query date, keeps only rows with
 * a positive collectable amount, and sums them by country, city, offset flag and term.
 * filterResultDataSet applies the page-cache filter and passes the rows to handle, which builds
 * per-term totals and the country and city rows with their percentage ratios. The "click" value,
 * "0_" or "1_" plus the term, records the area type and term. fireLinkageInfo and updateShowParam
 * send that value to the linked report as a custom parameter.
 */
package kd.tmc.tda.report.ccr.qing.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.tda.report.ccr.helper.CashConcentrationDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class FundDistByAreaTermQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin {
    private static final String COLLECT_AMOUNT = "collectamount";
    private static final String COLLECTABLE_AMOUNT = "collectableamount";
    private static final String TOTAL_COLLECT_AMOUNT = "totalcollamt";
    private static final String AREA = "area";
    private static final String AREA_TYPE_NAME = "areatypename";
    private static final String FUND_RATIO = "colfundratio";
    private static final String FUND_CON_RATIO = "colfundconratio";
    private static final String DATE_TYPE = "term";
    private static final String CLICK = "click";
    private static final String ISOFFSET = "isoffset";

    /**
     * Each entry holds a field key, a localized label, a Qing field type and a false flag. The
     * keys must match the column names that handle outputs so Qing can bind them.
     */
    public List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList();
        fields.add(new Object[]{"collectamount", ResManager.loadKDString("归集资金", "FundDistByAreaQingDataPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"area", ResManager.loadKDString("区域", "FundDistByAreaQingDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"areatype", ResManager.loadKDString("区域类型", "FundDistByAreaQingDataPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"areatypename", ResManager.loadKDString("区域类型名称", "FundDistByAreaQingDataPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"colfundratio", ResManager.loadKDString("归集资金占比", "FundDistByAreaQingDataPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"colfundconratio", ResManager.loadKDString("可归集集中度", "FundDistByAreaQingDataPlugin_5", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"qingsort", ResManager.loadKDString("排序", "InvestBankAmtQingAnlsPlugin_6", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"term", ResManager.loadKDString("日期排序", "InvestAmtSumQingDataPlugin_5", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"click", ResManager.loadKDString("穿透字段", "InvestAmtSumQingDataPlugin_6", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        return fields;
    }

    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List<Long> orgIds = this.getOrgIds(paramMap);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        DataSet fundDataSet = CashConcentrationDataHelper.getFundDataSet(this.getClass().getName(), orgIds, queryDate, paramMap, true).select("collectamount, collectableamount, countryname, cityname" + ", isoffset" + ", term");
        // Rows with a zero or negative collectable amount are dropped before grouping, so their
        // collected amounts are also left out of every total and ratio.
        fundDataSet = fundDataSet.filter("collectableamount > 0");
        // isoffset stays a grouping key so that handle can still tell offset groups apart after
        // summing.
        return fundDataSet.groupBy(new String[]{"countryname", "cityname" ,"isoffset","term"}).sum("collectamount").sum("collectableamount").finish();
    }

    protected DataSet filterResultDataSet(DataSet  ds, Map<String, Object> filterParam) {
        // The filter expression comes from the page cache and filterParam, and it is applied
        // before any ratio is computed.
        String filter = CashConcentrationDataHelper.getFilterStringFromPageCache(this.getPageCache(), filterParam);
        ds = ds.filter(filter);
        return handle(ds);
    }

    private DataSet handle(DataSet fundDataSet) {
        // Offset groups keep their collected amount but add 0 to the collectable amount, so they
        // count toward the share of the total but not toward the concentration denominator.
        fundDataSet = fundDataSet.updateField("collectableamount", "case when isoffset = '1' then 0.0 else collectableamount end");
        // Three copies are made because the per-term total, the country branch and the city branch
        // each consume their own input.
        DataSet[] dataSets = DataSetHelper.copy(fundDataSet, 3);
        // totalcollamt is the collected amount summed over every area in a term, and it is the
        // denominator of colfundratio.
        DataSet sumSet = dataSets[0].groupBy(new String[]{"term"}).sum("collectamount", "totalcollamt").finish();
        String countryStr = ResManager.loadKDString("按国家", "FundDistByAreaQingDataPlugin_6", "tmc-tda-report", new Object[0]);
        String cityStr = ResManager.loadKDString("按城市", "FundDistByAreaQingDataPlugin_7", "tmc-tda-report", new Object[0]);
        String otherCountry = ResManager.loadKDString("中国", "FundDistByAreaDataListPlugin_3", "tmc-tda-report", new Object[0]);
        // A null country name is replaced by a localized country label, and those rows are summed
        // into that label's group.
        DataSet countrySet = dataSets[1].select("case when countryname is null then '" + otherCountry + "' else countryname end area, collectamount, term, collectableamount").groupBy(new String[]{"area", "term"}).sum("collectamount").sum("collectableamount").finish().orderBy(new String[]{"collectamount desc"});
        // sumSet is copied here because the city join further down consumes the original.
        countrySet = countrySet.leftJoin(sumSet.copy()).on("term", "term").select(new String[]{"area", "term", "collectamount", "totalcollamt", "collectableamount"}).finish();
        // Example: a country with collectamount 30, term total 120 and collectable 40 gets
        // colfundratio 25 and colfundconratio 75. A null or zero collected amount gives 0.00,
        // which avoids dividing by a zero collectable amount.
        countrySet = countrySet.addFields(new String[]{"case when collectamount is null or collectamount = 0 then 0.00 else collectamount / totalcollamt * 100 end", "case when collectamount is null or collectamount = 0 or collectableamount = 0 then 0.00 else collectamount / collectableamount * 100 end", "'country'", "'" + countryStr + "'", "concat('0_', term)"}, new String[]{"colfundratio", "colfundconratio", "areatype", "areatypename", "click"});
        String otherCity = ResManager.loadKDString("其他城市", "FundDistByAreaDataListPlugin_2", "tmc-tda-report", new Object[0]);
        // A null city name is mapped to the "other city" label, so all city-less rows fall into
        // one group.
        DataSet citySet = dataSets[2].select("case when cityname is null then '" + otherCity + "' else cityname end area, collectamount, term, collectableamount").groupBy(new String[]{"area", "term"}).sum("collectamount").sum("collectableamount").finish().orderBy(new String[]{"collectamount desc"});
        citySet = citySet.leftJoin(sumSet).on("term", "term").select(new String[]{"area", "term", "collectamount", "totalcollamt", "collectableamount"}).finish();
        citySet = citySet.addFields(new String[]{"case when collectamount is null or collectamount = 0 then 0.00 else collectamount / totalcollamt * 100 end", "case when collectamount is null or collectamount = 0 or collectableamount = 0 then 0.00 else collectamount / collectableamount * 100 end", "'city'", "'" + cityStr + "'", "concat('1_', term)"}, new String[]{"colfundratio", "colfundconratio", "areatype", "areatypename", "click"});
        // The "other city" group is removed, so the city rows may add up to less than 100% of the
        // term total, while the country rows cover all of it.
        citySet = citySet.filter("area <> '" + otherCity + "'");
        // After the union, areas with no positive collected amount are dropped from both the
        // country rows and the city rows.
        return countrySet.union(citySet).select(new String[]{"area", "areatype", "areatypename", "term", "collectamount", "colfundratio", "colfundconratio", "click"}).filter("collectamount > 0");
    }

    protected Set<String> getAmountFields() {
        return Collections.singleton("collectamount");
    }

    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_collfundbyareaprpt");
    }

    /**
     * reportId is ignored, so every linked report is keyed by the click field.
     */
    protected String getFormPrimaryKey(String reportId) {
        return "click";
    }

    /**
     * Only the first selected id is forwarded as "click". The ids list must therefore contain at
     * least one id, or get(0) throws.
     */
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        param.getCustomParams().put("click", ids.get(0));
        param.setFormId(formId);
        this.fireLinkageShowForm(view, param);
    }

    /**
     * The click value defaults to the country prefix plus ccrdate, for example "0_" followed by
     * that date. If the first select filter's key is "city", the prefix becomes "1_" so the linked
     * report opens on the city rows.
     */
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap) {
        JSONArray selectFilter = (JSONArray)clickArgs.get("selectFilter");
        param.getCustomParams().put("click", "0_" + paramMap.get("ccrdate"));
        if (selectFilter != null && selectFilter.size() > 0) {
            JSONObject areaSelect = (JSONObject)selectFilter.get(0);
            if (areaSelect != null && areaSelect.get("key") != null && "city".equals(areaSelect.get("key").toString())) {
                param.getCustomParams().put("click", "1_" + paramMap.get("ccrdate"));
            }
        }
    }
}
