/*
 * Builds per-currency cash totals for CNY, USD, HKD and all other currencies, each split into
 * total, available and restricted amounts, plus one amount-weighted average yield shared by every
 * row. getDataSet drops offset funds and groups by fund type and currency bucket. It then pads
 * absent currencies, attaches the yield from addTotalProfit and getTotalProfit, regroups per
 * currency, and adds display names and label columns. The yield counts only fund type 1, so
 * fundtype must survive until the yield is computed.
 */
package kd.tmc.tda.report.cash.qing.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.tda.common.enums.CurrencyTypeEnum;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @description 现金可用资金主题报表插件
 */
public class CashBalanceAvailableQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

  protected static final String CURRENCY_NAME = "currencyname";
  protected static final String CURRENCY_TYPE = "currencytype";
  protected static final String AMOUNT = "amount";
  protected static final String VALIBALANCE = "valibalance";
  protected static final String REALRESTRICTEDAMT = "realrestrictedamt";
  // 收益率
  protected static final String RATE = "frate";
  /**
   * Name of the yield column, which holds one constant for the whole result rather than a per-row
   * value.
   */
  protected static final String TOTAL_PROFIT = "totalprofit";

  @Override
  public List<Object[]> getColumnItems() {
    // Each entry is the field key, its localized caption, the Qing field type number and a false
    // flag, in display order.
    List<Object[]> field = new LinkedList<>();
    field.add(new Object[] {CURRENCY_NAME, ResManager.loadKDString("币种", "CashTotalAmountQingAnlsPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
    field.add(new Object[] {AMOUNT, ResManager.loadKDString("资金总额", "CashTotalAmountQingAnlsPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
    field.add(new Object[] {VALIBALANCE, ResManager.loadKDString("可用资金", "CashTotalAmountQingAnlsPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
    field.add(new Object[] {REALRESTRICTEDAMT, ResManager.loadKDString("受限资金", "CashTotalAmountQingAnlsPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
    field.add(new Object[] {CURRENCY_TYPE, ResManager.loadKDString("币种种类", "CashTotalAmountQingAnlsPlugin_7", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
    field.add(new Object[] {TOTAL_PROFIT, ResManager.loadKDString("平均收益率", "CashTotalAmountQingAnlsPlugin_8", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
    // 其他字段
    field.add(new Object[] {"validcolumn", ResManager.loadKDString("可用资金列", "CashTotalAmountQingAnlsPlugin_9", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
    field.add(new Object[] {"realrestrictedcolumn", ResManager.loadKDString("受限资金列", "CashTotalAmountQingAnlsPlugin_10", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
    field.add(new Object[] {"totalprofitcolumn", ResManager.loadKDString("平均收益率列", "CashTotalAmountQingAnlsPlugin_11", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
    return field;
  }

  protected DataSet getDataSet(Map<String, Object> paramMap) {
    Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
    List<Long> orgIds = getOrgIds(paramMap);
    DataSet ds = CashFundsDataHelper.getFundDataSet(this.getClass().getName(), orgIds, queryDate, paramMap, false, true);
    // 过滤已轧差的资金
    ds = ds.filter("isoffset = '0' ");
    // 1. 查询资金，fundtype 归为 0 和 1 两类
    String selectFields = RATE + "," +
        "realvalibalance as valibalance," +
        "realrestrictedamt," +
        "realvalibalance+realrestrictedamt amount," +
        "case when fundtype=0 then fundtype else 1 end as fundtype," +
        "case when currencynumber = 'CNY' then 0 when currencynumber = 'USD' then 1 when currencynumber = 'HKD' then 2 else 3 end as currencytype";
    // Selecting here fixes the columns for later steps. fundtype collapses every non-zero value
    // into 1, and currency codes become buckets 0 to 3. amount is available plus restricted, so 80
    // + 20 gives 100.
    ds = ds.select(selectFields);
    // balancerate sums amount times frate so the yield can later be weighted by amount; fundtype
    // stays a key because getTotalProfit filters on it.
    ds = ds.groupBy(new String[] {"fundtype", "currencytype"})
        .sum(AMOUNT).sum(VALIBALANCE).sum(REALRESTRICTEDAMT).sum("amount*frate", "balancerate")
        .finish();
    // 补齐缺失的币种种类行，保证无数据时能显示行
    ds = DecisionAnlsHelper.creatAbsentRow(ds, CURRENCY_TYPE, Arrays.asList("0", "1", "2", "3"), 1, () -> new Object[] {"0", "", 0.0, 0.0, 0.0, 0.0} );
    // 2. 添加平均收益率列
    ds = addTotalProfit(ds);
    // Grouping by totalprofit carries the shared constant through. Summing merges the fundtype 0
    // and 1 rows of each currency, and sorting by currencytype yields CNY, USD, HKD, other.
    ds = ds.groupBy(new String[]{CURRENCY_TYPE, TOTAL_PROFIT}).sum(AMOUNT).sum(VALIBALANCE).sum(REALRESTRICTEDAMT).finish()
        .orderBy(new String[]{CURRENCY_TYPE});
    // 3. 添加其他相关字段
    String currencyNameStr = String.format("case when currencytype=0 then '%1$s' when currencytype=1 then '%2$s' when currencytype=2 then '%3$s' else '%4$s' end",
        CurrencyTypeEnum.CNY.getName(), CurrencyTypeEnum.USD.getName(), CurrencyTypeEnum.HKD.getName(), CurrencyTypeEnum.OTHER.getName());
    // currencyname is resolved from the bucket number, while the three label columns hold the same
    // localized caption on every row.
    return ds.addFields(
        new String[]{
        currencyNameStr,
        DecisionCommonHelper.stringFormat(ResManager.loadKDString("可用资金", "CashTotalAmountQingAnlsPlugin_2", "tmc-tda-report", new Object[0])),
        DecisionCommonHelper.stringFormat(ResManager.loadKDString("受限资金", "CashTotalAmountQingAnlsPlugin_3", "tmc-tda-report", new Object[0])),
        DecisionCommonHelper.stringFormat(ResManager.loadKDString("平均收益率", "CashTotalAmountQingAnlsPlugin_8", "tmc-tda-report", new Object[0]))
        },
        new String[]{CURRENCY_NAME, "validcolumn", "realrestrictedcolumn", "totalprofitcolumn"}
    );
  }

  // 计算资金收益率
  private DataSet addTotalProfit(DataSet ds) {
    // Two copies are needed because getTotalProfit closes the copy it reads, while the other copy
    // is returned with the new column.
    DataSet[] dataSets = DataSetHelper.copy(ds);
    ds = dataSets[0];
    String profit = DecisionCommonHelper.toPlainString(getTotalProfit(dataSets[1]));
    // The yield is added as a literal expression, so every row gets the same value.
    return ds.addField(profit, TOTAL_PROFIT);
  }

  // 计算资金收益率
  // 仅统计 fundtype=1 的资金
  private String getTotalProfit(DataSet ds) {
    // Stays "0.0" when the aggregate yields no row.
    String profit = "0.0";
    try {
      ds = ds.filter("fundtype=1").groupBy().sum(AMOUNT).sum("balancerate").finish();
      // Rows of 100 at frate 2 and 300 at frate 4 give 1400 / 400 = 3.5; a zero total amount gives
      // 0.0 instead of a division by zero.
      ds = ds.select("case when amount=0 then 0.0 else balancerate/amount end as profit");
      Iterator<Row> iterator = ds.iterator();
      if (iterator.hasNext()) {
        profit = iterator.next().getString("profit");
      }
    } finally {
      // Closing in finally releases the copy even when filtering or iteration fails.
      ds.close();
    }
    return profit;
  }

  @Override
  protected Set<String> getAmountFields() {
    Set<String> amountFields = new HashSet<>(8);
    amountFields.add(AMOUNT);
    amountFields.add(VALIBALANCE);
    amountFields.add(REALRESTRICTEDAMT);
    return amountFields;
  }

  @Override
  protected List<String> getLinkReport() {
    return Collections.singletonList("tda_cashbalanceavailrpt");
  }

  @Override
  protected String getFormPrimaryKey(String reportId) {
    // The same key is returned for every reportId, so linked rows are identified by currency name.
    return CURRENCY_NAME;
  }

  @Override
  public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
    // After the base linkage handling, the tda_cashbalanceavailrpt report is shown in the view
    // registered for pageId.
    super.fireLinkageInfo(ids, pageId, formId, appId);
    IFormView view = SessionManager.getCurrent().getView(pageId);
    ReportShowParameter param = new ReportShowParameter();
    param.setFormId("tda_cashbalanceavailrpt");
    fireLinkageShowForm(view, param);
  }

  @Override
  protected Object translateCellDisplay(String field, Object value, Row rs) {
    // 数值保留5位小数
    if (value instanceof BigDecimal) {
      // Rounds half-up, so 0.123456 shows as 0.12346; values of other types pass through
      // unchanged.
      return ((BigDecimal) value).setScale(5, RoundingMode.HALF_UP);
    }
    return value;
  }
}
