/*
 * Counts bank accounts by account type for a distribution chart, showing the six largest types and
 * folding the rest into one "other" row. getDataSet queries the accounts, recombines the
 * institution-category configured sets and replaces each type code with its localized enum name
 * through dealAcctTypes. It then counts accounts per name and adds rows for enum types with no
 * accounts, after which genTopSet ranks and trims. fireLinkageInfo opens the type distribution
 * detail report.
 */
package kd.tmc.tda.report.bankacct.qing.data;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.report.bankacct.helper.BankAcctHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * <h3> BankAcctByTypeDataPlugin</h3>
 * <p>银行账户类型分布</p>
 */
public class BankAcctByTypeDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String ACCT_TYPE = "accttype";
    private static final String ACCT_COUNT = "acctcount";
    /**
     * Number of ranked types kept as their own rows; ranks above this are merged into the other
     * row.
     */
    private static final int TOP_NUM = 6;


    public List<Object[]> getColumnItems () {
        List<Object[]> fields = new LinkedList<>();
        //字段编码/字段名显示/字段类型/隐藏字段
        fields.add(new Object[]{ACCT_TYPE, ResManager.loadKDString("账户类型", "BankAcctByTypeDataPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{ACCT_COUNT, ResManager.loadKDString("分布数量", "BankAcctByUsageDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"qingsort", ResManager.loadKDString("排序列", "AcctDisplayByBankQingAnlsPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        return fields;
    }


    /**
     * <h3> 构建动态数据集</h3>
     *
     * @param paramMap 参数集合
     * @return {@link DataSet }
     */
    protected DataSet getDataSet (Map<String, Object> paramMap) {
        //组织
        paramMap.put("allorgids", getOrgIds(paramMap));
        //查询结果集
        DataSet bankAcctSet = BankAcctHelper.query(this.getClass().getName(), paramMap);
        //按金融机构类别配置处理账户数据集
        DataSet[] configSets = BankAcctHelper.getAcctSetByFinOrgTypeConfigs(bankAcctSet);
        bankAcctSet = configSets[0].union(BankAcctHelper.getUnBankAcctSet(configSets));
        //筛选列
        bankAcctSet = bankAcctSet.select("acctstyle as " + ACCT_TYPE);
        //过滤空账户类型
        DataSet dataSet = bankAcctSet.filter(ACCT_TYPE + " != null and " + ACCT_TYPE + " != ''");
        RowMeta rowMeta = dataSet.getRowMeta();
        // When no account has a type, an empty set with the same row meta is returned, and the
        // name lookup, padding and ranking are skipped.
        if (dataSet.isEmpty()) {
            return DecisionAnlsHelper.createEmptyDataSet(rowMeta);
        }
        // Names are substituted before grouping, so codes sharing a localized name are counted
        // together, and codes missing from the enum are all counted under the empty name.
        dataSet = dealAcctTypes(dataSet);
        dataSet = dataSet.groupBy(new String[]{ACCT_TYPE}).count(ACCT_COUNT).finish();
        // The empty name, which comes from codes not in the enum, becomes a single space after
        // counting.
        dataSet = dataSet.updateField(ACCT_TYPE, String.format("case when %1$s is null or %1$s='' then ' ' else %1$s end", ACCT_TYPE));
        //给缺失的账户类型补0
        List<String> acctstyles = BankAcctHelper.getEnumItemsByProperty("acctstyle").values().stream().map(valueMapItem -> valueMapItem.getName().getLocaleValue()).collect(Collectors.toList());
        // creatAbsentRow receives every acctstyle enum name, so types with no accounts can still
        // appear, built with the supplier's row values.
        DataSet result = DecisionAnlsHelper.creatAbsentRow(dataSet, ACCT_TYPE, acctstyles, 0, () -> new Object[]{"", "0"});
        return this.genTopSet(result);
    }

    private DataSet genTopSet (DataSet result) {
        //排序
        result = result.orderBy(new String[]{ACCT_COUNT + " desc"})
                .addBalanceField("1", "qingsort");
        // Example: with nine types, ranks 1 to 6 go to the first set and ranks 7 to 9 to the
        // second.
        DataSet[] resultSplit = result.splitByFilter(new String[]{"qingsort <= " + TOP_NUM, "qingsort > " + TOP_NUM}, false);
        DataSet resultSet = resultSplit[0].select(new String[]{ACCT_TYPE, ACCT_COUNT, "qingsort"});
        //其他
        if (!resultSplit[1].isEmpty()) {
            // The remaining ranks collapse into one row whose count is their sum and whose
            // qingsort is their smallest rank. In the example above that is 7, so the row sorts
            // right after the top six.
            DataSet otherSet = resultSplit[1].groupBy().sum(ACCT_COUNT).min("qingsort").finish();
            otherSet = otherSet.select(new String[]{String.format("%s as " + ACCT_TYPE,
                    ResManager.loadKDString("'其他'", "BankAcctByUsageDataPlugin_4", "tmc-tda-report", new Object[0]))
                    , ACCT_COUNT, "qingsort"});

            resultSet = resultSet.union(otherSet);
        }
        return resultSet;
    }

    @Override
    protected List<String> getLinkReport () {
        return Collections.singletonList("tda_acctbanktyperpt");
    }

    @Override
    protected String getFormPrimaryKey (String reportId) {
        // The account type column is the key used when linking to the detail report.
        return ACCT_TYPE;
    }

    @Override
    public void fireLinkageInfo (List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("tda_acctbanktyperpt");
        showParameter.setCaption(ResManager.loadKDString("账户类型分布表", "BankAcctByTypeDataPlugin_1", "tmc-tda-report", new Object[0]));
        fireLinkageShowForm(view, showParameter);
    }

    /**
     * Replaces each acctstyle code with its localized name from the enum, and codes not in the
     * enum become an empty string. The output keeps the input row meta, since only the value in
     * the type column changes.
     */
    private DataSet dealAcctTypes (DataSet dataSet) {
        //账户类型处理
        Map<String, ValueMapItem> acctTypeEnum = BankAcctHelper.getEnumItemsByProperty("acctstyle");
        RowMeta rowMeta = dataSet.getRowMeta();
        return dataSet.map(new MapFunction() {
            @Override
            public Object[] map (Row row) {
                Object[] data = RowUtil.toArray(row);
                String acctType = row.getString(ACCT_TYPE);
                int acctTypeIndex = rowMeta.getFieldIndex(ACCT_TYPE, false);
                ValueMapItem valueMapItem = acctTypeEnum.get(acctType);
                String typeName = "";
                if (valueMapItem != null) {
                    typeName = valueMapItem.getName().getLocaleValue();
                }
                data[acctTypeIndex] = typeName;
                return data;
            }

            @Override
            public RowMeta getResultRowMeta () {
                return rowMeta;
            }
        });
    }
}
