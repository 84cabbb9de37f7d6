/*
 * Helpers of the guarantee and credit reports: the guarantee contracts of organisations (entity
 * tda_gmcontract, with the releases of their duty in tda_gmcontract_entry) in force on the query
 * date with their duty amount in the report currency, the term buckets and labels the guarantee
 * reports group them by, and the names of guarantee ways.
 */
package kd.tmc.tda.report.gm.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.enums.GuaranteeTermEnum;
import kd.tmc.tda.common.enums.GuaranteeWayEntityEnum;

public class GuaranteeReportHelper {

    private static final String CONTRACT_SQL = "select c.id, c.billno, c.org, o.simplename, c.guaranteedorg, c.currency, "
            + "c.amount, c.amount - coalesce((select sum(r.releaseamount) from tda_gmcontract_entry r "
            + "where r.pid = c.id and r.releasedate <= ?), 0) dutyamount, c.guaranteeway, "
            + "case when c.isfinance = '1' then 'finance' else 'nofinance' end isfinance, "
            + "case when c.amount > coalesce(c.debtamount, 0) * coalesce(c.stockratio, 0) / 100 then true else false end isexceedstock, "
            + "case when c.guaranteedorg is null then false else true end isinner, c.begindate, c.enddate "
            + "from tda_gmcontract c left join bos_org o on o.id = c.org "
            + "where c.org in (%s) and c.begindate <= ? and (c.closedate is null or c.closedate > ?)";

    /**
     * The guarantee contracts of the orgs (as guarantors) in force on the query date: begun on or
     * before it and not closed by then. dutyamount is the contract amount less the releases up to
     * the query date; isfinance is finance or nofinance; isexceedstock tells whether the amount
     * passes the guarantor's share (stockratio percent) of the guaranteed debt; isinner whether the
     * guaranteed party is an org of the group. amount and dutyamount are in the report currency.
     */
    public static DataSet getGuaranteeContractDataSet(Map<String, Object> paramMap, List<Long> orgIds) {
        Date queryDate = (Date) paramMap.get("querydate");
        java.sql.Date date = new java.sql.Date((queryDate == null ? new Date() : queryDate).getTime());
        List<Object> params = new ArrayList<>();
        params.add(date);
        params.addAll(orgIds);
        params.add(date);
        params.add(date);
        String marks = orgIds.isEmpty() ? "null" : String.join(",", Collections.nCopies(orgIds.size(), "?"));
        DataSet ds = DB.queryDataSet("GuaranteeReportHelper.contract", DBRouteConst.TMC, String.format(CONTRACT_SQL, marks),
                params.toArray());
        return AmountTransHelper.tranDataSetRate(ds, ((DynamicObject) paramMap.get("orgview")).getLong("id"),
                ((DynamicObject) paramMap.get("currency")).getLong("id"), "currency",
                new HashSet<>(Arrays.asList("amount", "dutyamount")), date);
    }

    /**
     * Adds the term bucket text (term) of each contract and, with addSort, its index (termsort).
     * termType original measures from begindate to enddate; any other measures the residual term
     * from the query date, and a contract ended before the query date is overdue.
     */
    public static DataSet addTermByType(DataSet ds, String termType, Date queryDate, boolean addSort) {
        RowMeta rowMeta = ds.getRowMeta();
        List<String> names = new ArrayList<>(Arrays.asList(rowMeta.getFieldNames()));
        List<DataType> types = new ArrayList<>(Arrays.asList(rowMeta.getDataTypes()));
        names.add("term");
        types.add(DataType.StringType);
        if (addSort) {
            names.add("termsort");
            types.add(DataType.IntegerType);
        }
        RowMeta resultMeta = RowMetaFactory.createRowMeta(names.toArray(new String[0]), types.toArray(new DataType[0]));
        boolean original = "original".equals(termType);
        int count = rowMeta.getFieldCount();
        return ds.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                Object[] values = new Object[resultMeta.getFieldCount()];
                for (int i = 0; i < count; i++) {
                    values[i] = row.get(i);
                }
                GuaranteeTermEnum term = getTerm(original ? row.getDate("begindate") : queryDate, row.getDate("enddate"), !original);
                values[count] = term.getText().loadKDString();
                if (addSort) {
                    values[count + 1] = term.getIndex();
                }
                return values;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return resultMeta;
            }
        });
    }

    /** The bucket of the term between the two days (times of day are ignored). */
    private static GuaranteeTermEnum getTerm(Date fromDate, Date endDate, boolean checkOverdue) {
        if (fromDate == null || endDate == null) {
            return GuaranteeTermEnum.UNKNOWN;
        }
        Date from = DateUtils.getDataFormat(fromDate, false);
        Date end = DateUtils.getDataFormat(endDate, false);
        if (checkOverdue && end.before(from)) {
            return GuaranteeTermEnum.OVERDUE;
        }
        for (GuaranteeTermEnum term : GuaranteeTermEnum.values()) {
            if (term != GuaranteeTermEnum.OVERDUE && term != GuaranteeTermEnum.UNKNOWN
                    && (term.getMaxMonths() == Integer.MAX_VALUE || !end.after(addMonths(from, term.getMaxMonths())))) {
                return term;
            }
        }
        return GuaranteeTermEnum.UNKNOWN;
    }

    private static Date addMonths(Date date, int months) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, months);
        return cal.getTime();
    }

    /** Adds ismortgagetype: mortgagetype for mortgage and pledge contracts, ensuretype for all others. */
    public static DataSet addMortgageType(DataSet ds) {
        return ds.addField(String.format("case when guaranteeway='%1$s' or guaranteeway='%2$s' then 'mortgagetype' else 'ensuretype' end",
                GuaranteeWayEntityEnum.MORTGAGE.getValue(), GuaranteeWayEntityEnum.PLEDGE.getValue()), "ismortgagetype");
    }

    /** Keeps the finance or nofinance code in isfinancecode and shows its label in isfinance. */
    public static DataSet addFinanceLabel(DataSet ds) {
        ds = ds.addField("isfinance", "isfinancecode");
        return ds.updateField("isfinance", String.format("case when isfinance='finance' then '%1$s' else '%2$s' end",
                getFinanceType(), getNoFinanceType()));
    }

    /** 融资类 */
    public static String getFinanceType() {
        return ResManager.loadKDString("融资类", "GuaranteeReportHelper_0", "tmc-tda-report");
    }

    /** 非融资类 */
    public static String getNoFinanceType() {
        return ResManager.loadKDString("非融资类", "GuaranteeReportHelper_1", "tmc-tda-report");
    }

    /**
     * The names of the guarantee ways in a code list such as ",guarantee,pledge," joined by "、"; a code
     * without a name is shown as it is.
     */
    public static String GuaranteewayValueMapText(String guaranteeway, Map<String, String> valueMapText) {
        List<String> names = new ArrayList<>();
        for (String code : guaranteeway.split(",")) {
            if (!code.trim().isEmpty()) {
                names.add(valueMapText.getOrDefault(code.trim(), code.trim()));
            }
        }
        return String.join("、", names);
    }
}
