/*
 * Supplies a chart data source of cash balance by country. The area helper queries position rows,
 * non-offset rows are summed per country, and getTopDataSet adds each country's three-letter code
 * from bd_country. The country name is the linkage key, and any linkage opens the area
 * distribution report.
 */
package kd.tmc.tda.report.cash.qing.data;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.report.cash.helper.CashDistributionByAreaHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;

public class CashDistributionByAreaDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final Log logger = LogFactory.getLog(CashDistributionByAreaDataPlugin.class);

    private static String COUNTRY = "country";
    private static String COUNTRY_NAME = "countryname";

    /**
     * Each entry is key, caption, Qing field type number and false; getTopDataSet fills
     * countrynum.
     */
    public List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{COUNTRY, ResManager.loadKDString("国家", "CashDistributionByAreaDataPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{COUNTRY_NAME, ResManager.loadKDString("国家名称", "CashDistributionByAreaDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"countrynum", ResManager.loadKDString("国家三字码", "CashDistributionByAreaDataPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{CashDistributionByAreaHelper.BALANCE, ResManager.loadKDString("当前余额", "CashDistributionByAreaDataPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"qingsort", ResManager.loadKDString("排序", "CashBankQingAnlsPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        return fields;
    }

    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List allorgids = getOrgIds(paramMap);
        // The organization ids are stored in the same map that is then handed to the area helper.
        paramMap.put("allorgids", allorgids);
        DataSet query = CashDistributionByAreaHelper.query(paramMap);
        // Checks emptiness on a copy, so the original rows can still be returned or grouped.
        if (query.copy().isEmpty()) {
            logger.info("头寸区域分布 -- 头寸查询结果为空");
            return query;
        } else {
            // Excludes rows flagged as offset, then sums balance per country id and name.
            query = query.filter("isoffset != '1'").groupBy(new String[]{COUNTRY, COUNTRY_NAME}).sum(CashDistributionByAreaHelper.BALANCE).finish();
            return getTopDataSet(query);
        }
    }

    /**
     * Joins each country row to bd_country by id and exposes the three-letter code as countrynum.
     * The left join keeps countries with no bd_country match, leaving their code empty.
     */
    private DataSet getTopDataSet(DataSet dataSet) {
        // Captures the field names before the join, so the select keeps exactly the grouped
        // columns plus the code.
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        // Looks up only the countries present in the grouped result.
        Set<Long> contryIds = DecisionCommonHelper.getFieldValues(dataSet.copy(), COUNTRY, Long.class);
        DataSet contrySet = QueryServiceHelper.queryDataSet("CashDistributionByAreaDataPlugin_queryContry", "bd_country", "id,threecountrycode", new QFilter("id", "in", contryIds).toArray(), null);
        dataSet = dataSet.leftJoin(contrySet).on(COUNTRY, "id").select(fieldNames, new String[]{"threecountrycode"}).finish();
        return dataSet.addField("threecountrycode", "countrynum");
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_cashdisbyarearpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        return COUNTRY_NAME;
    }

    /**
     * Always opens the area distribution report, whatever formId is passed.
     */
    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("tda_cashdisbyarearpt");
        fireLinkageShowForm(view, showParameter);
    }

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton(CashDistributionByAreaHelper.BALANCE);
    }

}
