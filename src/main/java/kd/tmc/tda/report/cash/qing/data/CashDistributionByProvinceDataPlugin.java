/*
 * Builds cash-balance-by-province data for a Qing chart. It takes the shared cash-distribution
 * query for the selected organisations and keeps non-offset rows where country is 1000001 and
 * province is positive and not 999. It sums BALANCE per province, then looks up each province's
 * zh_CN name in the administrative-division tables and adds it as provincenum. getColumnItems
 * declares the columns the chart reads, and the linkage methods open tda_cashdisbyprovincerpt,
 * keyed on provincename, when a chart element is clicked.
 */
package kd.tmc.tda.report.cash.qing.data;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.report.cash.helper.CashDistributionByAreaHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;

/**
 * 资金按省份分布
 */
public class CashDistributionByProvinceDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static String PROVINCE = "province";
    private static String PROVINCE_NAME = "provincename";
    private static String PROVINCE_NUM = "provincenum";

    /**
     * Final column order of the returned data set; getTopDataSet projects to exactly these names,
     * so any name added here must exist after the join.
     */
    private static String[] fieldNames = {
            PROVINCE,
            PROVINCE_NAME,
            PROVINCE_NUM,
            CashDistributionByAreaHelper.BALANCE
    };

    public List<Object[]> getColumnItems() {
        // Each entry is {field key, localized caption, Qing field type code, false}; the caption,
        // not the key, is what the chart shows.
        final List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{PROVINCE, ResManager.loadKDString("省id", "CashDistributionByProvinceDataPlugin_0", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{PROVINCE_NAME, ResManager.loadKDString("省名称", "CashDistributionByProvinceDataPlugin_1", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{PROVINCE_NUM, ResManager.loadKDString("省中文名称", "CashDistributionByProvinceDataPlugin_3", "tmc-tda-report", new Object[0]),
                QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{CashDistributionByAreaHelper.BALANCE, ResManager.loadKDString("当前余额", "CashDistributionByProvinceDataPlugin_2", "tmc-tda-report", new Object[0]),
                QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"qingsort", ResManager.loadKDString("排序", "CashBankQingAnlsPlugin_4", "tmc-tda-report", new Object[0]),
                QingFieldType.Number.toNumber(), false});
        return fields;
    }

    protected DataSet getDataSet(Map<String, Object> paramMap) {
        //查询组织
        List<Long> allorgids = getOrgIds(paramMap);
        // Stores the resolved organisation ids in paramMap under allorgids, and the whole map is
        // then passed to CashDistributionByAreaHelper.query.
        paramMap.put("allorgids",allorgids);

        // Rows are grouped by both province id and province name, so one id carrying two different
        // names yields two rows; BALANCE is summed within each group.
        DataSet query = CashDistributionByAreaHelper.query(paramMap).filter("isoffset != '1' and country = 1000001 and province > 0 and province != 999")
                .groupBy(new String[]{PROVINCE, PROVINCE_NAME})
                .sum(CashDistributionByAreaHelper.BALANCE).finish();
        return getTopDataSet(query);
    }

    /**
     * 关联省份中文名称
     */
    private DataSet getTopDataSet(DataSet dataSet) {
        String[] topSetNames = dataSet.getRowMeta().getFieldNames();
        // Reads the ids from a copy so the original dataSet is still available for the left join
        // below.
        Set<Long> provinceIds = DecisionCommonHelper.getFieldValues(dataSet.copy(), PROVINCE, Long.class);
        // The ids are joined into a comma-separated IN list, for example ids 11 and 12 give "in
        // (11,12)"; without ids the list is "(null)", which matches no row. Only rows of the name
        // table with locale zh_CN are read.
        String selectProviceChineseNameSql = "select tba.fid as id,tbal.fname as name "
                + "from T_BD_AdminDivision tba,T_BD_AdminDivision_L tbal "
                + "where  tba.fid = tbal.fid and tba.fid in ("
                + (provinceIds.isEmpty() ? "null" : provinceIds.stream().map(String::valueOf).collect(Collectors.joining(",")))
                + ") and tbal.flocaleid = 'zh_CN'";
        DataSet provinceSet = DB.queryDataSet("provinceSet", DBRouteConst.BASE, selectProviceChineseNameSql);
        // A left join keeps every summed province; where no zh_CN name is found, provincenum is
        // null.
        DataSet joinChineseNameSet = dataSet.leftJoin(provinceSet).on(PROVINCE, "id")
                .select(topSetNames, new String[]{"name as provincenum"}).finish();

        // Projects to fieldNames to fix the column order and drop any other columns from the join.
        return joinChineseNameSet.select(fieldNames);
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_cashdisbyprovincerpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // Linked report rows are matched on the province name column rather than the id.
        return PROVINCE_NAME;
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);

        // After the base class has handled the linkage ids, opens tda_cashdisbyprovincerpt from
        // the page identified by pageId in the current session.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("tda_cashdisbyprovincerpt");
        fireLinkageShowForm(view, showParameter);
    }

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton(CashDistributionByAreaHelper.BALANCE);
    }

}
