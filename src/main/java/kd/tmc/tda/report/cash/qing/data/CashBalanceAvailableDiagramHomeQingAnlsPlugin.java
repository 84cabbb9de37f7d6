/*
 * Reduces the parent per-currency cash data to one figure, the amount-weighted average yield, for
 * a home-page chart, and exposes only that column.
 */
package kd.tmc.tda.report.cash.qing.data;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;

/**
 * @description 现金可用资金（首页）主题分析插件
 */
public class CashBalanceAvailableDiagramHomeQingAnlsPlugin extends CashBalanceAvailableQingAnlsPlugin {

  @Override
  public List<Object[]> getColumnItems() {
    List<Object[]> field = new LinkedList<>();
    field.add(new Object[] {TOTAL_PROFIT, ResManager.loadKDString("平均收益率", "CashTotalAmountQingAnlsPlugin_8", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
    return field;
  }

  // 返回平均收益率
  @Override
  protected DataSet getDataSet(Map<String,Object> paramMap) {
    DataSet result = super.getDataSet(paramMap);
    // Every parent row carries the same totalprofit constant, so averaging collapses the rows into
    // one row with that value: four currency rows all at 3.5 give 3.5.
    return result.groupBy().avg(TOTAL_PROFIT).finish();
  }

  @Override
  protected Set<String> getAmountFields() {
    return new HashSet<>();
  }

  @Override
  protected boolean refreshFromHome() {
    return true;
  }
}
