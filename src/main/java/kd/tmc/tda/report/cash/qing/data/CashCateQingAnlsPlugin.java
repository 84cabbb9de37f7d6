/*
 * Supplies a chart data source that splits the current cash position by fund type. getDataSet
 * loads fund rows for the selected organizations and date, and handleDataSet reduces them to one
 * row per fund type with its balance and balance-weighted rate. handleDataSet then pads absent
 * types and pivots each row into per-type balance and rate columns. The keys from getColumnItems
 * name the columns that handleDataSet produces. The param column repeats the fund type code and
 * serves as the linkage key, so fireLinkageInfo and updateShowParam can send the finance type to
 * its own report and every other type to the form passed in.
 */
package kd.tmc.tda.report.cash.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.enums.CashTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class CashCateQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String FUND_TYPE_NAME = "fundtypename";
    private static final String FUND_TYPE = "fundtype";
    private static final String BALANCE = "fbalance";
    private static final String RATE = "frate";
    private static final String PROFIT = "profit";
    /**
     * Six fund type codes that the result must always contain, in this order; handleDataSet passes
     * them as strings to creatAbsentRow.
     */
    private static final List<Integer> FUND_TYPE_LIST = Arrays.asList(
            CashTypeEnum.ACCOUNT.getNumber(),
            CashTypeEnum.NOTICE.getNumber(),
            CashTypeEnum.FIX.getNumber(),
            CashTypeEnum.STRUCT.getNumber(),
            CashTypeEnum.HUGE.getNumber(),
            CashTypeEnum.FINANCE.getNumber());
    /**
     * Column that carries the fund type code a second time; getFormPrimaryKey returns it, so
     * linkage ids are fund type codes.
     */
    private static final String PARAM = "param";

    /**
     * Each entry is key, caption, Qing field type number and false, and every key must match a
     * column built in handleDataSet. The per-type pairs reuse the CashTypeEnum captions, so their
     * labels follow the enum text.
     */
    public List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{FUND_TYPE_NAME, ResManager.loadKDString("资金分类", "CashCateQingAnlsPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{FUND_TYPE,ResManager.loadKDString("资金分类编号", "CashCateQingAnlsPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{BALANCE, ResManager.loadKDString("余额", "CashCateQingAnlsPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{PROFIT, ResManager.loadKDString("收益率", "CashCateQingAnlsPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"profitstr", ResManager.loadKDString("收益率（%）", "CashCateQingAnlsPlugin_5", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});

        field.add(new Object[]{"accountbalance", CashTypeEnum.ACCOUNT.getText(), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"accountprofit", CashTypeEnum.ACCOUNT.getProfitText(), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"noticebalance", CashTypeEnum.NOTICE.getText(), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"noticeprofit", CashTypeEnum.NOTICE.getProfitText(), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"fixbalance", CashTypeEnum.FIX.getText(), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"fixprofit", CashTypeEnum.FIX.getProfitText(), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"structbalance", CashTypeEnum.STRUCT.getText(), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"structprofit", CashTypeEnum.STRUCT.getProfitText(), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"hugebalance", CashTypeEnum.HUGE.getText(), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"hugeprofit", CashTypeEnum.HUGE.getProfitText(), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"financebalance", CashTypeEnum.FINANCE.getText(), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"financeprofit", CashTypeEnum.FINANCE.getProfitText(), QingFieldType.Number.toNumber(), false});

        field.add(new Object[]{PARAM, ResManager.loadKDString("参数", "CashCateQingAnlsPlugin_6", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        return field;
    }

    /**
     * Loads fund rows for the resolved organizations at the query date and hands them to
     * handleDataSet; the two boolean flags go to CashFundsDataHelper unchanged.
     */
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List<Long> orgIds = getOrgIds(paramMap);
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        DataSet ds = CashFundsDataHelper.getFundDataSet(getClass().getName(), orgIds, queryDate, paramMap, false, true);
        return handleDataSet(ds);
    }

    /**
     * 处理数据集，补全缺失资金分类的行
     */
    private DataSet handleDataSet(DataSet ds) {
        // Drops offset rows and treats available plus restricted amount as the balance, keeping
        // the rate beside it for weighting.
        ds = ds.filter("isoffset='0'").select("fundtype, realvalibalance+realrestrictedamt fbalance, frate");
        // Sums balance, and balance times rate, per fund type. Example: type 2 rows of 100 at rate
        // 2 and 300 at rate 4 give fbalance 400 and balancerate 200 + 1200 = 1400.
        ds = ds.groupBy(new String[]{FUND_TYPE}).sum(BALANCE).sum("fbalance*frate", "balancerate").finish().orderBy(new String[]{FUND_TYPE});
        // Profit is the balance-weighted average rate, 1400 / 400 = 3.5 in the example above. A
        // zero balance yields 0 instead of dividing by zero, and the 1.0 factor keeps the division
        // in floating point.
        ds = ds.select("fundtype,fbalance,case when fbalance=0 then 0 else balancerate*1.0/fbalance end as "+PROFIT);

        // Adds a row for each of the six codes missing from the grouped data, so every category is
        // always present. The supplier's three values fill the fundtype, fbalance and profit
        // columns of such a row.
        DataSet resultDs = DecisionAnlsHelper.creatAbsentRow(ds, FUND_TYPE, FUND_TYPE_LIST.stream().map(String::valueOf).collect(Collectors.toList()), 0, () -> new Object[]{"", 0d, 0d});
        // Pivots each row so that only the column pair for the row's own fund type code carries
        // its balance and rate, and the rest are 0. A row whose fundtype is outside 0 to 5 gets 0
        // everywhere. The two blank string columns are placeholders that updateFields fills next.
        String props = "fundtype,fbalance,profit,' ' as fundtypename, ' ' as profitstr,"
                + "case when fundtype=0 then fbalance else 0 end as accountbalance,"
                + "case when fundtype=0 then profit else 0 end as accountprofit,"
                + "case when fundtype=1 then fbalance else 0 end as noticebalance,"
                + "case when fundtype=1 then profit else 0 end as noticeprofit,"
                + "case when fundtype=2 then fbalance else 0 end as fixbalance,"
                + "case when fundtype=2 then profit else 0 end as fixprofit,"
                + "case when fundtype=3 then fbalance else 0 end as structbalance,"
                + "case when fundtype=3 then profit else 0 end as structprofit,"
                + "case when fundtype=4 then fbalance else 0 end as hugebalance,"
                + "case when fundtype=4 then profit else 0 end as hugeprofit,"
                + "case when fundtype=5 then fbalance else 0 end as financebalance,"
                + "case when fundtype=5 then profit else 0 end as financeprofit";
        resultDs = resultDs.select(props);

        // Maps the numeric code to the localized enum caption. These numbers must stay aligned
        // with the codes in props and FUND_TYPE_LIST, or the name falls back to a blank.
        String fundTypeName = String.format("case "
                + "when fundtype=0 then '%1$s' "
                + "when fundtype=1 then '%2$s' "
                + "when fundtype=2 then '%3$s' "
                + "when fundtype=3 then '%4$s' "
                + "when fundtype=4 then '%5$s' "
                + "when fundtype=5 then '%6$s' "
                + "else ' ' end",
                CashTypeEnum.ACCOUNT.getText(),
                CashTypeEnum.NOTICE.getText(),
                CashTypeEnum.FIX.getText(),
                CashTypeEnum.STRUCT.getText(),
                CashTypeEnum.HUGE.getText(),
                CashTypeEnum.FINANCE.getText());
        // Sets the caption and forces the account rate column to 0.0. It also formats the rate
        // text: type 0 shows '--', and other types show the rate rounded to two places with a
        // percent sign, so 3.456 becomes 3.46%.
        resultDs = resultDs.updateFields(new String[]{FUND_TYPE_NAME, "accountprofit", "profitstr"}, 
                new String[]{fundTypeName, "0.0", "case when fundtype=0 then '--' else concat(round(profit, 2), '%') end"});
        // Copies fundtype into param, the linkage key named by getFormPrimaryKey.
        return resultDs.addField(FUND_TYPE, PARAM);
    }

    @Override
    protected List<String> getLinkReport() {
        // Both reports this chart can open: the general fund type report, and the finance report
        // chosen by fireLinkageInfo and updateShowParam.
        List<String> list = new ArrayList<>(2);
        list.add("tda_cashcaterpt");
        list.add("tda_cashcatefinrpt");
        return list;
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        return PARAM;
    }

    /**
     * Runs the base linkage first. It then opens the finance report when the first id equals the
     * finance code, and otherwise the form passed in; an empty or null id list also takes the
     * passed form.
     */
    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter param = new ReportShowParameter();
        if (EmptyUtil.isNoEmpty(ids) && String.valueOf(CashTypeEnum.FINANCE.getNumber()).equals(ids.get(0))) {
            param.setFormId("tda_cashcatefinrpt");
        } else {
            param.setFormId(formId);
        }
        this.fireLinkageShowForm(view, param);
    }

    /**
     * Only balance columns are listed; profit and the per-type rate columns are left out.
     */
    @Override
    protected Set<String> getAmountFields() {
        Set<String> fields = new HashSet<>(16);
        fields.add(BALANCE);
        fields.add("accountbalance");
        fields.add("noticebalance");
        fields.add("fixbalance");
        fields.add("structbalance");
        fields.add("hugebalance");
        fields.add("financebalance");
        return fields;
    }

    /**
     * Switches the target to the finance report when either the clicked data point or the clicked
     * legend item has the finance caption as its name; otherwise the form already set on param is
     * kept. Matching here is by caption text, whereas fireLinkageInfo matches by code.
     */
    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache,
            Map<String, Object> paramMap) {
        if (EmptyUtil.isNoEmpty(((JSONObject) clickArgs.get("data")))
                && CashTypeEnum.FINANCE.getText().equals(((JSONObject) clickArgs.get("data")).getString("name"))) {
            param.setFormId("tda_cashcatefinrpt");
        }
        if (EmptyUtil.isNoEmpty(((JSONObject) clickArgs.get("onlegendclick")))
                && CashTypeEnum.FINANCE.getText().equals(((JSONObject) clickArgs.get("onlegendclick")).getString("name"))) {
            param.setFormId("tda_cashcatefinrpt");
        }
    }
}
