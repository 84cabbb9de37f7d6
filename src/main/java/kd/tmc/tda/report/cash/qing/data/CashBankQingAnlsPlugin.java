/*
 * Breaks total cash down by financial institution for domestic and overseas holdings, one row per
 * institution label with its domestic flag and amount. getDataSet drops central-bank categories,
 * keeps banks, finance companies and clearing houses, and sums per bank category.
 * getAfterUnionDataSet then handles each side separately. Within a side, the largest banks stay
 * individual, smaller banks merge into one other-banks row, and finance companies and clearing
 * houses each collapse into one row. Linkage opens a bank distribution report whose display type
 * depends on the clicked report.
 */
package kd.tmc.tda.report.cash.qing.data;

import java.util.Arrays;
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
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.tda.common.enums.AcctDisplayByBankTypeEnum;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description 现金按银行分布情况(合计+详细)主题插件
 */
public class CashBankQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

  private static final String ISDOMESTIC = "isdomestic";
  private static final String BANKNAME = "bankname";
  private static final String VALIBALANCE = "valibalance";
  /**
   * Number of banks per side kept as individual rows; the remaining banks are merged.
   */
  private static final int TOP = 15;

  @Override
  public List<Object[]> getColumnItems() {
    List<Object[]> field = new LinkedList<>();
    field.add(new Object[] {BANKNAME, ResManager.loadKDString("银行", "CashBankQingAnlsPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
    field.add(new Object[] {VALIBALANCE, ResManager.loadKDString("金额", "CashBankQingAnlsPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
    field.add(new Object[] {ISDOMESTIC, ResManager.loadKDString("是否境内", "CashBankQingAnlsPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
    field.add(new Object[] {"qingsort", ResManager.loadKDString("排序", "CashBankQingAnlsPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
    return field;
  }

  @Override
  protected DataSet getDataSet(Map<String, Object> paramMap) {
    List<Long> orgIds = getOrgIds(paramMap);
    Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
    DataSet allFundDataSet = CashFundsDataHelper.getFundDataSet(this.getClass().getName(), orgIds, queryDate, paramMap, false, true);
    // 过滤银行类别为人民银行的记录
    String filterBankString = String.format(
        "bankcatename not like '%1$s%2$s%3$s'",
        "%", ResManager.loadKDString("人民银行", "CashBankQingAnlsPlugin_8", "tmc-tda-report", new Object[0]).replace("'", "\\'"), "%");
    // Single quotes in the localized name are escaped so it stays inside the quoted literal, and
    // the % wildcards drop any category name containing it.
    allFundDataSet = allFundDataSet.filter(filterBankString);

    // 金融机构类型
    List<String> finOrgTypeList = Arrays.asList(
        FinOrgTypeEnum.BANK.getValue(),
        FinOrgTypeEnum.FINCOMP.getValue(),
        FinOrgTypeEnum.CLEARINGHOUSE.getValue()
    );

    // Rows of any other institution type are discarded here, and the updated valibalance replaces
    // the available-only figure before selection.
    DataSet fundDataSet = allFundDataSet.filter(
        "finorgtype in finorgtypes ",
        Collections.singletonMap("finorgtypes", finOrgTypeList)
    )
        // 金额 = 可用 + 受限
        .updateField(VALIBALANCE, "realvalibalance + realrestrictedamt")
        .select(
        new String[] {"bankcatename bankname", "bankcateid bankcate", ISDOMESTIC, "finorgtype", VALIBALANCE});

    // Summing per category name, domestic flag and type merges all accounts of one bank on one
    // side into one row.
    fundDataSet = fundDataSet.groupBy(new String[] {BANKNAME, "bankcate", ISDOMESTIC, "finorgtype"})
        .sum(VALIBALANCE)
        .finish();

    // 境内和境外分别处理
    DataSet[] domesticAndOverSeaDatasets = fundDataSet.splitByFilter(new String[] {ISDOMESTIC + " = '1'"}, true);

    // Both sides go through the same ranking and relabelling, so domestic rows come first and
    // overseas rows follow in the union.
    DataSet domesticDataset = getAfterUnionDataSet(domesticAndOverSeaDatasets[0]);
    DataSet overSeasDataset = getAfterUnionDataSet(domesticAndOverSeaDatasets[1]);

    // 合并境内和境外结果
    return domesticDataset.union(overSeasDataset);
  }

  // 按银行汇总一组境内或境外资金
  // 结果顺序：银行 -> 财务公司 -> 清算中心
  private DataSet getAfterUnionDataSet(DataSet domesticAndOverSeaDataset) {
    // fincomp=3 clearinghouse=1 bank=0
    DataSet[] allDataSets = domesticAndOverSeaDataset.splitByFilter(
        new String[] {"finorgtype = '3'", "finorgtype = '1'", "finorgtype = '0'"}, false);

    // 财务公司
    DataSet finCompAcctSet = allDataSets[0].updateField(BANKNAME, "'" + FinOrgTypeEnum.FINCOMP.getName() + "'");
    // 清算中心
    DataSet clearingHouse = allDataSets[1].updateField(BANKNAME, "'" + FinOrgTypeEnum.CLEARINGHOUSE.getName() + "'");
    // 银行账户
    DataSet bankDomesticAcctSet = allDataSets[2];

    // 清算中心按名称和境内外汇总
    clearingHouse = clearingHouse.select(new String[] {BANKNAME, ISDOMESTIC, VALIBALANCE})
        .groupBy(new String[] {BANKNAME, ISDOMESTIC}).sum(VALIBALANCE).finish();

    // Holds this side's bank rows, either the top banks alone or the top banks plus one
    // other-banks row.
    DataSet domesticUnionSet;

    // 银行分为前TOP名和其他
    Pair<DataSet, DataSet> splitDomesticDataSet = DecisionAnlsHelper.splitTopBank(bankDomesticAcctSet, VALIBALANCE, TOP);
    // 前TOP名排序
    DataSet topDomesticBankAcctSet =
        splitDomesticDataSet.getLeft().select(new String[] {BANKNAME, ISDOMESTIC, VALIBALANCE})
        .groupBy(new String[] {BANKNAME, ISDOMESTIC}).sum(VALIBALANCE).finish()
        .orderBy(new String[] {VALIBALANCE + " desc"});

    // When splitTopBank returns no remainder set, only the top banks are kept.
    if (splitDomesticDataSet.getRight() != null) {
      // 其他银行合计
      DataSet otherDomesticBankAcctSet = splitDomesticDataSet.getRight()
          .updateField(BANKNAME, ResManager.loadKDString("'其他银行'", "CashBankQingAnlsPlugin_5", "tmc-tda-report", new Object[0])).select(new String[] {BANKNAME, ISDOMESTIC, VALIBALANCE})
          .groupBy(new String[] {BANKNAME, ISDOMESTIC}).sum(VALIBALANCE).finish();
      // 银行
      domesticUnionSet = topDomesticBankAcctSet.union(otherDomesticBankAcctSet);
    } else {
      domesticUnionSet = topDomesticBankAcctSet;
    }

    // The relabelled finance-company rows all share one name, so this grouping yields at most one
    // row per domestic flag.
    finCompAcctSet = finCompAcctSet.select(new String[] {BANKNAME, ISDOMESTIC, VALIBALANCE})
        .groupBy(new String[] {BANKNAME, ISDOMESTIC}).sum(VALIBALANCE).finish();

    // 合并 - 结果：资金数据
    domesticUnionSet = domesticUnionSet.union(finCompAcctSet, clearingHouse);
    return domesticUnionSet;
  }

  @Override
  public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
    super.fireLinkageInfo(ids, pageId, formId, appId);
    IFormView view = SessionManager.getCurrent().getView(pageId);
    ReportShowParameter param = new ReportShowParameter();

    // Any formId other than tda_domesticacctqingrpt is treated as overseas.
    boolean isDomesticRpt = "tda_domesticacctqingrpt".equals(formId);
    AcctDisplayByBankTypeEnum type = isDomesticRpt ?
        AcctDisplayByBankTypeEnum.DOMESTIC : AcctDisplayByBankTypeEnum.OVERSEAS;
    String caption = isDomesticRpt ?
        ResManager.loadKDString("资金头寸境内银行分布表", "CashBankQingAnlsPlugin_6", "tmc-tda-report", new Object[0])
        : ResManager.loadKDString("资金头寸境外银行分布表", "CashBankQingAnlsPlugin_7", "tmc-tda-report", new Object[0]);
    // The displayType custom parameter passes the enum value for the chosen side to
    // tda_cashbanksumrpt.
    param.getCustomParams().put("displayType", type.getValue());
    param.setFormId("tda_cashbanksumrpt");
    param.setCaption(caption);
    fireLinkageShowForm(view, param);
  }

  @Override
  protected String getFormPrimaryKey(String reportId) {
    // Linked rows are identified by bank name for every reportId; for merged rows this is the
    // institution or other-banks label.
    return BANKNAME;
  }

  @Override
  protected List<String> getLinkReport() {
    return Arrays.asList("tda_domesticacctqingrpt", "tda_overseasacctqingrpt");
  }

  @Override
  protected Set<String> getAmountFields() {
    // Only the summed valibalance column is reported as an amount field.
    return Collections.singleton(VALIBALANCE);
  }
}
