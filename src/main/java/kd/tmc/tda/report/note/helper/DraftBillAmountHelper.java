/*
 * Amounts of notes received or issued, by the terms of the query date, for the note amount reports.
 */
package kd.tmc.tda.report.note.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.DraftBillDataHelper;
import kd.tmc.tda.common.helper.DraftBillUpdateFieldFunction;

public class DraftBillAmountHelper {

    /**
     * The notes that lie in the terms of the query date (its month, quarter and year up to it), each
     * once for every term that holds the day it was received (receivebill) or issued (other rptypes),
     * with the term type in customtype and the term's name in term. With termType and term given, the
     * rows of that term alone.
     */
    public static DataSet getTermData(DataSet ds, Date queryDate, String rptype, String termType, String term) {
        String dateField = "receivebill".equals(rptype) ? "registereddate" : "issuedate";
        DataSet termData = DraftBillDataHelper.getDateRangeDataSet(ds, queryDate, dateField, true)[0].addField("''", "term");
        termData = DraftBillUpdateFieldFunction.updateFields(termData, new DraftBillUpdateFieldFunction[]{
                DraftBillUpdateFieldFunction.dateTypeUpdateFunction(queryDate, "term")});
        if (EmptyUtil.isNoEmpty(termType) && EmptyUtil.isNoEmpty(term)) {
            Map<String, Object> params = new HashMap<>(2);
            params.put("termtypevalue", termType);
            params.put("termvalue", term);
            termData = termData.filter("customtype = termtypevalue and term = termvalue", params);
        }
        return termData;
    }
}
