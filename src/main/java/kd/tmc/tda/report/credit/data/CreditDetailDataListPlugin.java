/*
 * Builds the credit-limit detail list. getDataSet queries credit-limit rows through
 * CreditLimitHelper, derives available amounts and flags in a select, then hands the rows to
 * handleDataSet, which turns guarantee-way codes into display text. Every field name declared in
 * getColumnItems matches an alias in that select. The remaining overrides tell the base detail
 * plugin which amounts to total, how to order the rows, and that a credit number opens the
 * cfm_creditlimit record with the row's id.
 */
package kd.tmc.tda.report.credit.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.enums.GuaranteeWayEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.report.common.data.AbstractDetailDataPlugin;
import kd.tmc.tda.report.credit.helper.CreditLimitHelper;
import kd.tmc.tda.report.gm.helper.GuaranteeReportHelper;

public class CreditDetailDataListPlugin extends AbstractDetailDataPlugin {

    @Override
    public List<Object[]> getColumnItems() {
        // Each entry is {field name, localized title, display type, flag}; combo fields add an
        // item list from getValueMapItemList that maps stored values to display text.
        List<Object[]> field = new LinkedList();
        field.add(new Object[]{"orgname", ResManager.loadKDString("授信主体", "CreditDetailDataListPlugin_0", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"creditno", ResManager.loadKDString("授信单号", "CreditDetailDataListPlugin_1", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"contractno", ResManager.loadKDString("授信协议号", "CreditDetailDataListPlugin_2", "tmc-tda-report", new Object[0]), "text", false});
        // The two stored bank types, CreditFinTypeEnum FINORG and ORG, display as their enum
        // names.
        field.add(new Object[]{"banktype", ResManager.loadKDString("授信机构类型", "CreditDetailDataListPlugin_3", "tmc-tda-report", new Object[0]), "combofield", false, getValueMapItemList(CreditFinTypeEnum.FINORG.getValue(), CreditFinTypeEnum.getName(CreditFinTypeEnum.FINORG.getValue()), CreditFinTypeEnum.ORG.getValue(), CreditFinTypeEnum.getName(CreditFinTypeEnum.ORG.getValue()))});
        field.add(new Object[]{"bankname", ResManager.loadKDString("银行类别", "CreditDetailDataListPlugin_4", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"bankorgname", ResManager.loadKDString("授信机构", "CreditDetailDataListPlugin_5", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"isdomestic", ResManager.loadKDString("境内外标识", "CreditDetailDataListPlugin_6", "tmc-tda-report", new Object[0]), "text", false});
        // The stored creditprop values "circle" and "fix" display as the localized revolving and
        // non-revolving labels.
        field.add(new Object[]{"creditprop", ResManager.loadKDString("授信性质", "CreditDetailDataListPlugin_7", "tmc-tda-report", new Object[0]), "combofield", false, getValueMapItemList("circle", getCircle(), "fix", getFix()) });
        field.add(new Object[]{"credittypename", ResManager.loadKDString("授信类别", "CreditDetailDataListPlugin_8", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"currencyname", ResManager.loadKDString("币种", "CreditDetailDataListPlugin_9", "tmc-tda-report", new Object[0]), "text", false});
        field.add(new Object[]{"rate", ResManager.loadKDString("汇率", "CreditDetailDataListPlugin_10", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"originaltotalamt", ResManager.loadKDString("总授信额度", "CreditDetailDataListPlugin_11", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"totalamt", ResManager.loadKDString("总授信额度折报告币", "CreditDetailDataListPlugin_12", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"originaluseamt", ResManager.loadKDString("已用额度", "CreditDetailDataListPlugin_13", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"useamt", ResManager.loadKDString("已用额度折报告币", "CreditDetailDataListPlugin_14", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"originalavaramt", ResManager.loadKDString("可用额度", "CreditDetailDataListPlugin_15", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"avaramt", ResManager.loadKDString("可用额度折报告币", "CreditDetailDataListPlugin_16", "tmc-tda-report", new Object[0]), "decimal", false});
        field.add(new Object[]{"startdate", ResManager.loadKDString("生效日期", "CreditDetailDataListPlugin_17", "tmc-tda-report", new Object[0]), "date", false});
        field.add(new Object[]{"enddate", ResManager.loadKDString("到期日期", "CreditDetailDataListPlugin_18", "tmc-tda-report", new Object[0]), "date", false});
        field.add(new Object[]{"guartype", ResManager.loadKDString("担保方式", "CreditDetailDataListPlugin_19", "tmc-tda-report", new Object[0]), "text", false});
        // close is a checkbox fed by the '0'/'1' expression computed in getDataSet.
        field.add(new Object[]{"close", ResManager.loadKDString("关闭", "CreditDetailDataListPlugin_20", "tmc-tda-report", new Object[0]), "checkbox", false});
        field.add(new Object[]{"closedate", ResManager.loadKDString("关闭日期", "CreditDetailDataListPlugin_21", "tmc-tda-report", new Object[0]), "date", false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        List<Long> orgIds = (List)paramMap.get("allorgids");
        paramMap.put("allorgids", orgIds);
        DataSet ds = CreditLimitHelper.query(paramMap);
        // Available amounts are computed here: originaltotalamt 1000 and originaluseamt 300 give
        // originalavaramt 700, and avaramt is the same subtraction on the report-currency totals.
        // org is selected twice, as orgname and company. id stays in the data for the hyperlink,
        // and close is '1' exactly when closedate is set.
        String props = "id, org orgname, org company, creditno, contractno, banktype, bankname, bankorgname, isdomestic,"
                + "creditprop, credittypename, currencyname, rate, originaltotalamt, totalamt, originaluseamt, useamt,"
                + "originaltotalamt-originaluseamt originalavaramt, totalamt-useamt avaramt,"
                + "startdate, enddate, guartype, closedate,"
                + "case when closedate is null then '0' else '1' end as close";
        // isdomestic '1' becomes the localized domestic label; any other value, null included,
        // falls to the else branch and becomes the overseas label.
        String isdomesticStr = String.format("case when isdomestic = '1' then '%1$s' else '%2$s' end",
                ResManager.loadKDString("境内", "CreditDetailDataListPlugin_22", "tmc-tda-report", new Object[0]),
                ResManager.loadKDString("境外", "CreditDetailDataListPlugin_23", "tmc-tda-report", new Object[0]));
        ds = ds.updateField("isdomestic", isdomesticStr);
        // handleDataSet sees only the columns listed in props, so its RowMeta is exactly that
        // list.
        return handleDataSet(ds.select(props));
    }

    /**
     * 处理数据
     */
    private DataSet handleDataSet(DataSet ds){
        // The guarantee-way lookup is built once per data set and captured by the map function
        // instead of being rebuilt for every row.
        Map<String, String> valueMapText = valueMapText();
        RowMeta rowMeta = ds.getRowMeta();
        return ds.map(new MapFunction() {
            @Override
            public RowMeta getResultRowMeta() {
                // Reusing the input RowMeta keeps every field name and type, so guartype stays a
                // string field that now holds display text instead of codes.
                return rowMeta;
            }

            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList(64);
                // Values are appended in RowMeta order so the returned array stays aligned with
                // getResultRowMeta.
                for (String fieldName : rowMeta.getFieldNames()) {
                    if("guartype".equals(fieldName)){
                        String guaranteeway = row.getString(fieldName);
                        // An empty or null guarantee way becomes an empty string and skips the
                        // lookup.
                        if(EmptyUtil.isEmpty(guaranteeway)){
                            rowInfo.add("");
                        }else{
                            // A non-empty code is translated by GuaranteeReportHelper using the
                            // value-to-name map from valueMapText.
                            rowInfo.add(GuaranteeReportHelper.GuaranteewayValueMapText(guaranteeway, valueMapText));
                        }
                    }else{
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }
        });
    }

    @Override
    protected List<String> getSumLists() {
        // Only the report-currency columns are totalled; the original-currency amounts are left
        // out because rows can carry different currencies.
        return Arrays.asList("totalamt", "useamt", "avaramt");
    }

    @Override
    public Map<String, String> getHyperlinkMap() {
        // A creditno cell links through the row's id column, which is why id is selected even
        // though no visible column shows it.
        return Collections.singletonMap("creditno", "id");
    }

    @Override
    public Function<HyperLinkClickEvent, String> getHyperlinkEntity() {
        // Every hyperlink opens the cfm_creditlimit entity, whatever the clicked event holds.
        return (hyperLinkClickEvent -> "cfm_creditlimit");
    }

    @Override
    protected List<String> getOrderByList() {
        // Rows sort by bank type, then bank category, institution, credit nature and credit
        // category; the capacity of 6 only presizes the list for these five keys.
        List<String> orderList = new ArrayList<>(6);
        orderList.add("banktype");
        orderList.add("bankname");
        orderList.add("bankorgname");
        orderList.add("creditprop");
        orderList.add("credittypename");
        return orderList;
    }

    private String getCircle() {
        return ResManager.loadKDString("循环授信", "CreditDetailDataListPlugin_24", "tmc-tda-report",
                new Object[0]);
    }

    private String getFix() {
        return ResManager.loadKDString("非循环授信", "CreditDetailDataListPlugin_25", "tmc-tda-report",
                new Object[0]);
    }

    /**
     * 获取担保方式
     */
    private Map<String, String> valueMapText(){
        // Keys are each constant's string value and values are the names looked up by its number
        // value, which is the map handleDataSet passes to the guarantee-way translation. The
        // initial size of 8 only presizes the map, so more constants still fit.
        GuaranteeWayEnum[] entityEnums = GuaranteeWayEnum.values();
        Map<String, String> itemMap = new HashMap<>(8);
        for (GuaranteeWayEnum aEnum : entityEnums) {
            itemMap.put(aEnum.getValue(), GuaranteeWayEnum.getName(aEnum.getNumberValue()));
        }
        return itemMap;
    }

}
