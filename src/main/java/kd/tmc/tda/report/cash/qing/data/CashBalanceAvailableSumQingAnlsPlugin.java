/*
 * Produces a single grand-total row of total, available and restricted cash over all funds that
 * are not offset, with no per-currency breakdown. getDataSet queries fund data for the selected
 * organizations and date, and linkage opens the tda_cashbalanceavailrpt report.
 */
package kd.tmc.tda.report.cash.qing.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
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
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * @description 现金可用资金(合计报表)主题插件
 */
public class CashBalanceAvailableSumQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

  protected static final String AMOUNT = "amount";
  protected static final String VALIBALANCE = "valibalance";
  protected static final String REALRESTRICTEDAMT = "realrestrictedamt";

  @Override
  public List<Object[]> getColumnItems() {
    List<Object[]> field = new LinkedList<>();
    // The columns carry no currency or label fields, matching the single aggregate row that
    // getDataSet returns.
    field.add(new Object[] {AMOUNT, ResManager.loadKDString("资金总额", "CashTotalAmountQingAnlsPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
    field.add(new Object[] {VALIBALANCE, ResManager.loadKDString("可用资金", "CashTotalAmountQingAnlsPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
    field.add(new Object[] {REALRESTRICTEDAMT, ResManager.loadKDString("受限资金", "CashTotalAmountQingAnlsPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
    return field;
  }

  protected DataSet getDataSet(Map<String, Object> paramMap) {
    Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
    List<Long> orgIds = getOrgIds(paramMap);
    DataSet ds = CashFundsDataHelper.getFundDataSet(this.getClass().getName(), orgIds, queryDate, paramMap, false, true);
    // 过滤已轧差的资金
    ds = ds.filter("isoffset = '0' ");
    // amount is computed per row as available plus restricted, so 80 + 20 gives 100, before any
    // summing.
    String selectFields =
        "frate," +
        "realvalibalance as valibalance," +
        "realrestrictedamt," +
        "realvalibalance+realrestrictedamt amount";
    ds = ds.select(selectFields);
    // Grouping with an empty key array aggregates the whole set into one row of sums.
    return ds.groupBy(new String[] {}).sum(AMOUNT).sum(VALIBALANCE).sum(REALRESTRICTEDAMT).finish();
  }

  @Override
  protected Set<String> getAmountFields() {
    // The three summed columns are the ones handed to the base class as amount fields.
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
  public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
    // The base linkage runs first, then the tda_cashbalanceavailrpt report is shown in the view
    // found for pageId.
    super.fireLinkageInfo(ids, pageId, formId, appId);
    IFormView view = SessionManager.getCurrent().getView(pageId);
    ReportShowParameter param = new ReportShowParameter();
    param.setFormId("tda_cashbalanceavailrpt");
    fireLinkageShowForm(view, param);
  }

  @Override
  protected Object translateCellDisplay(String field, Object value, Row rs) {
    if (value instanceof BigDecimal) {
      // Rounds half-up to five decimals, so 2.000005 shows as 2.00001; other types are returned as
      // they are.
      return ((BigDecimal) value).setScale(5, RoundingMode.HALF_UP);
    }
    return value;
  }
}
