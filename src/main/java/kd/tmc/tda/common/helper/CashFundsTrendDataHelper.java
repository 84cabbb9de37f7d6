/*
 * Cash fund balances of organisations at each point of the monthly trend (entity tda_cashfunds, read
 * through CashFundsDataHelper) for the cash trend reports.
 */
package kd.tmc.tda.common.helper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class CashFundsTrendDataHelper {

    /**
     * The fund rows of the orgs at each trend date of the query date (the month ends before it and the
     * query date itself, as DecisionAnlsHelper.getDateDateSet lists them): each account's latest balance
     * on or before that date, with the date as text (yyyy-MM-dd) in bizdate. Offset funds keep their
     * isoffset flag '1'. With isTransCurrency the balances are converted into the currency of the
     * parameters at the rate of each date.
     */
    public static DataSet getFundDataSet(String algoKey, List<Long> orgIds, Date queryDate, Map<String, Object> paramMap,
                                         boolean isTransCurrency) {
        DataSet result = null;
        DataSet dates = DecisionAnlsHelper.getDateDateSet(queryDate);
        for (String day : DecisionCommonHelper.getFieldValues(dates, "datestring", String.class)) {
            DataSet ds = CashFundsDataHelper.getFundDataSet(algoKey, orgIds, java.sql.Date.valueOf(day), paramMap,
                    false, isTransCurrency).addField(DecisionCommonHelper.stringFormat(day), "bizdate");
            result = result == null ? ds : result.union(ds);
        }
        return result;
    }
}
