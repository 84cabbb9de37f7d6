/*
 * Builds the bank account change analysis: counts of account openings, changes and closings per
 * financial institution category and per date range, as rows of operation type, operation order
 * and date range with one count column per category. getDataSet gathers the three operation sets
 * from BankAcctHelper and tags each with an order number and a label. It merges them and passes
 * them to getDateRangeSet for splitting, counting and pivoting. addAbsentRow then makes every
 * operation appear in every listed range. The date range map derived from the query date is shared
 * by all these steps, and fireLinkageInfo opens the detail report for the clicked date range.
 */
package kd.tmc.tda.report.bankacct.qing.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.TdaFinOrgTypeEnum;
import kd.tmc.tda.report.bankacct.helper.BankAcctHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * <h3> BankAcctByChangeDataPlugin</h3>
 * <p>银行账户变动分析表</p>
 */
public class BankAcctByChangeDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    private static final String ACCT_OP_TYPE = "acctoptype";
    private static final String ACCT_OP_ORDER = "acctoporder";
    /**
     * Pivoted count column names, one per institution category. getDateRangeSet pivots finorgtype
     * values under the same "bankcate_" prefix, so these names must match what the pivot produces;
     * addAbsentRow writes one zero for each of these five columns.
     */
    private List<String> ACCT_COLS = Arrays.asList(
            "bankcate_" + TdaFinOrgTypeEnum.BANK.getValue(),
            "bankcate_" + TdaFinOrgTypeEnum.CLEARINGHOUSE.getValue(),
            "bankcate_" + TdaFinOrgTypeEnum.FINCOMP.getValue(),
            "bankcate_" + TdaFinOrgTypeEnum.TRDPARTPAY.getValue(),
            "bankcate_" + TdaFinOrgTypeEnum.OTHERACCT.getValue()
            );


    /**
     * Each entry is a field code, display name, Qing field type number and hidden flag. The
     * category columns are listed in a different order from ACCT_COLS: bank, finance company,
     * settlement centre, third party, other.
     */
    public List<Object[]> getColumnItems() {
        //字段编码/字段名显示/字段类型/隐藏字段
        List<Object[]> fields = new LinkedList<>(); // 所有展示字段
        fields.add(new Object[]{ACCT_OP_TYPE, ResManager.loadKDString("账户操作类型", "BankAcctByChangeDataPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{ACCT_OP_ORDER, ResManager.loadKDString("账户操作顺序", "BankAcctByChangeDataPlugin_11", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"dateRange", ResManager.loadKDString("日期范围", "BankAcctByChangeDataPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{ACCT_COLS.get(0), ResManager.loadKDString("银行账户", "BankAcctByChangeDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{ACCT_COLS.get(2), ResManager.loadKDString("财司账户", "BankAcctByChangeDataPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{ACCT_COLS.get(1), ResManager.loadKDString("结算中心", "AcctDisplayByBankDataListPlugin_5", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{ACCT_COLS.get(3), ResManager.loadKDString("第三方账户", "AcctDisplayByBankDataListPlugin_6", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{ACCT_COLS.get(4), ResManager.loadKDString("其他金融机构","AcctDisplayByBankDataListPlugin_7", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        //排序列
        fields.add(new Object[]{"qingsort", ResManager.loadKDString("排序", "CashBankQingAnlsPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        return fields;
    }


    /**
     * <h3> 构建动态数据集</h3>
     *
     * @param paramMap 参数集合
     * @return {@link DataSet }
     */
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        //组织
        paramMap.put("allorgids", getOrgIds(paramMap));

        //查询日期
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);

        //日期范围
        Map<String, Object> dateRangeMap = BankAcctHelper.getDateRangeMap(queryDate);

        //查询未销户的银行账户信息
        DataSet bankAcctSet = BankAcctHelper.queryUncloseacct(this.getClass().getName(), paramMap)
                .filter("opendate != NULL AND opendate < querydate AND opendate >= minDate", dateRangeMap)
                .select(new String[]{"id", "finorgtype", "opendate", "closedate"});

        //拆分单独的判断数据集
        DataSet[] bankAcctSets = bankAcctSet.splitByFilter(new String[]{"true", "true", "true"}, false);

        //账户开户
        DataSet acctOpenSet = bankAcctSets[0].select(new String[]{"finorgtype", "opendate as opDate"})
                .addFields(new String[]{"1", ResManager.loadKDString("'账户开户'", "BankAcctByChangeDataPlugin_8", "tmc-tda-report", new Object[0])},
                        new String[]{ ACCT_OP_ORDER, ACCT_OP_TYPE });
        //账户销户
        DataSet acctSetTemp = BankAcctHelper.queryUncloseacct(this.getClass().getName(), paramMap)
                .filter("opendate != NULL AND opendate < querydate", dateRangeMap)
                .select(new String[]{"id", "finorgtype", "opendate", "closedate"});
        // Closings come from a second query that, unlike the opening branch above, has no lower
        // bound on opendate, so an account opened before the earliest range can still be counted
        // as closed. Only rows with a closedate before the query date are kept, tagged order 3.
        // The labels are wrapped in single quotes because addFields takes expressions, and quoted
        // text is a string literal.
        DataSet acctCloseSet = acctSetTemp.copy().filter("closedate != NULL AND closedate < querydate", dateRangeMap)
                .select(new String[]{"finorgtype", "closedate as opDate"})
                .addFields(new String[]{"3", ResManager.loadKDString("'账户销户'", "BankAcctByChangeDataPlugin_10", "tmc-tda-report", new Object[0])},
                        new String[]{ ACCT_OP_ORDER, ACCT_OP_TYPE });
        //账户变更
        DataSet acctChangeSet = BankAcctHelper.getAcctChangeSet(paramMap);
        // The change records are left-joined to the closing branch's account set, and the
        // right-side id is renamed accountid. When no account matches, accountid is null, so the
        // filter keeps only changes of accounts in that set. Each kept row takes applydate as its
        // operation date and is tagged order 2.
        acctChangeSet = acctChangeSet.leftJoin(acctSetTemp).on("accountid", "id")
                .select(new String[]{"applydate as opDate"}, 
                		new String[]{"id as accountid","finorgtype"}).finish()
                .filter("accountid is not null")
                .select(new String[]{"finorgtype", "opDate"})
                .addFields(new String[]{"2", ResManager.loadKDString("'账户变更'", "BankAcctByChangeDataPlugin_9", "tmc-tda-report", new Object[0])},
                        new String[]{ ACCT_OP_ORDER, ACCT_OP_TYPE });
        //3个数据集进行合并
        DataSet union = acctOpenSet.union(new DataSet[]{acctCloseSet, acctChangeSet});

        //按金融机构类别配置处理账户数据集
        DataSet[] acctSets = BankAcctHelper.getAcctSetByFinOrgTypeConfigs(union);
        // Recombines the first configured set with the result of getUnBankAcctSet, so that later
        // counting sees one merged set of operations.
        union = acctSets[0].union(BankAcctHelper.getUnBankAcctSet(acctSets));

        // Counting and pivoting must come before addAbsentRow, because the filler rows are built
        // from the pivoted row meta.
        DataSet result = this.getDateRangeSet(dateRangeMap, union);
        result = this.addAbsentRow(result, dateRangeMap);

        // Sorting by operation order puts openings (1), changes (2) and closings (3) in sequence,
        // filler rows included.
        return result.orderBy(new String[]{ACCT_OP_ORDER});
    }

    private DataSet getDateRangeSet(Map<String, Object> dateRangeMap, DataSet union) {
        //按日期范围拆分，并按操作类型和金融机构类型分组计数
        DataSet[] splitsSet = BankAcctHelper.getDateRangeDataSets(union, dateRangeMap);
        DataSet result = null;
        // Range keys are taken in the map's iteration order, and dateList.get(i) labels split i,
        // so this relies on getDateRangeDataSets returning its splits in that same order.
        List<String> dateList = dateRangeMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());
        for (int i = 0; i < splitsSet.length; i++) {
            // Example: a range holding two bank openings and one finance-company opening yields
            // (账户开户, 1, bank category, 2) and (账户开户, 1, finance category, 1). Both rows also get
            // the quoted range key as dateRange.
            DataSet splitSet = splitsSet[i].select(new String[]{ACCT_OP_TYPE, ACCT_OP_ORDER, "finorgtype"})
                    .groupBy(new String[]{ACCT_OP_TYPE, ACCT_OP_ORDER, "finorgtype"})
                    .count()
                    .finish()
                    .addField("'" + dateList.get(i) + "'", "dateRange");
            if (result == null) {
                result = splitSet;
            } else {
                result = result.union(splitSet);
            }
        }
        //结果行转列
        result = DecisionAnlsHelper.ChangeRowToColDataSet(result, "finorgtype", String.join(",", ACCT_OP_TYPE, ACCT_OP_ORDER, "dateRange"), "bankcate_");
        // After the pivot, a category with no rows at all has no column. addAbsentFields adds any
        // missing ACCT_COLS so every row has all five, and updateValueWhenNull then replaces null
        // counts for categories absent from a given row.
        result = DecisionAnlsHelper.addAbsentFields(result,ACCT_COLS);
        result = DecisionAnlsHelper.updateValueWhenNull(result, ACCT_COLS);
        return result;
    }

    /**
     * Adds a zero-count row for every pairing of an operation order with one of the first four
     * date range keys that the data lacks, so each operation shows in each range even with no
     * activity. The date range map must hold at least four keys, or subList throws.
     */
    private DataSet addAbsentRow(DataSet dataSet,  Map<String, Object> dateRangeMap) {
        List<String> dateSubList = dateRangeMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList()).subList(0, 4);
        List<Pair<String, String>> opDateRanges = new ArrayList<>(16);
        Map<String, String> opMap = new HashMap<>();
        opMap.put("2", ResManager.loadKDString("账户变更", "BankAcctByChangeDataPlugin_6", "tmc-tda-report", new Object[0]));
        opMap.put("1", ResManager.loadKDString("账户开户", "BankAcctByChangeDataPlugin_5", "tmc-tda-report", new Object[0]));
        opMap.put("3", ResManager.loadKDString("账户销户", "BankAcctByChangeDataPlugin_7", "tmc-tda-report", new Object[0]));
        // Three orders times four ranges give twelve expected pairs.
        opMap.forEach((opOrder, opType) -> {
            dateSubList.forEach(dateRange -> opDateRanges.add(Pair.of(opOrder, dateRange)));
        });
        List<String> existKeys = new ArrayList<>(16);
        // Iterates a copy so that dataSet itself is still available for the union below. Each key
        // joins order and range with an underscore, for example "3_" followed by the range key.
        Iterator<Row> iterator = dataSet.copy().iterator();
        while (iterator.hasNext()) {
            Row next = iterator.next();
            String opOrder = next.getString(ACCT_OP_ORDER);
            String dateRange = next.getString("dateRange");
            existKeys.add(opOrder + "_" +dateRange);
        }
        //补充缺失的行数据
        Collection<Object[]> collection = new ArrayList<>();
        RowMeta rowMeta = dataSet.getRowMeta();
        opDateRanges.forEach(pair -> {
            String opOrder = pair.getLeft();
            String dateRange = pair.getRight();
            if (!existKeys.contains(opOrder + "_" + dateRange)) {
                // Values are positional: operation label, order, date range, then five zero
                // counts. They line up with the row meta only while the pivoted set has exactly
                // these eight fields in this order. Example: with no closings in some range, this
                // adds (账户销户, 3, that range, 0, 0, 0, 0, 0).
                collection.add(new Object[] {opMap.get(opOrder), opOrder, dateRange, "0", "0", "0","0","0"});
            }
        });
        // The union runs only when something was missing. createRow builds the rows with the same
        // field names and types as dataSet.
        if (EmptyUtil.isNoEmpty(collection)) {
            DataSet createRows = DecisionAnlsHelper.createRow(this.getClass().getName(),
                    rowMeta.getFieldNames(),
                    rowMeta.getDataTypes(),
                    collection);
            dataSet = dataSet.union(createRows);
        }
        return dataSet;
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_acctbankchangerpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // Names dateRange as the key field for linking to the report from getLinkReport.
        return "dateRange";
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("tda_acctbankchangerpt");
        showParameter.setCaption(ResManager.loadKDString("账户变动分析表", "BankAcctByChangeDataPlugin_3", "tmc-tda-report", new Object[0]));
        // Only the first id is forwarded, as the dateRange parameter of the opened report; an
        // empty ids list makes get(0) throw.
        showParameter.getCustomParams().put("dateRange", ids.get(0));
        fireLinkageShowForm(view, showParameter);

    }




}
