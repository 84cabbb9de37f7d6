/*
 * Helpers shared by the decision-analysis report plug-ins.
 */
package kd.tmc.tda.report.common.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.tmc.tda.common.model.DecisionAnlsParam;

import org.apache.commons.lang3.tuple.Pair;

public class DecisionAnlsHelper {

    private static final String ALGO_KEY = DecisionAnlsHelper.class.getName();
    /** The bank a row belongs to, for splitTopBank. */
    private static final String BANK_FIELD = "bankcate";

    /** The query date of the parameters; today when none is given. */
    public static Date getQueryDate(Map<String, Object> paramMap) {
        Date queryDate = (Date) paramMap.get("querydate");
        return queryDate == null ? new Date() : queryDate;
    }

    /** Adds each filter to the query parameter as a filter item, with references loaded as objects. */
    public static ReportQueryParam tranFilterToParam(ReportQueryParam param, QFilter[] filters) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (QFilter filter : filters) {
            values.put(filter.getProperty(), filter.getValue());
        }
        for (Map.Entry<String, Object> entry : DecisionAnlsParam.getParamMap(values).entrySet()) {
            param.getFilter().getFilterItems().add(new FilterItemInfo(entry.getKey(), entry.getValue(), "="));
        }
        return param;
    }

    /** A data set of the given fields holding the rows, each value put in its field's type. */
    public static DataSet createRow(String algoKey, String[] fieldNames, DataType[] dataTypes, Collection<Object[]> rows) {
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(RowMetaFactory.createRowMeta(fieldNames, dataTypes));
        for (Object[] row : rows) {
            builder.append(row);
        }
        return builder.build();
    }

    /** A data set of the given fields without rows. */
    public static DataSet createEmptyDataSet(String[] fieldNames, DataType[] dataTypes) {
        return createRow(ALGO_KEY, fieldNames, dataTypes, Collections.emptyList());
    }

    /** A data set with the fields of the row meta and no rows. */
    public static DataSet createEmptyDataSet(RowMeta rowMeta) {
        return createEmptyDataSet(rowMeta.getFieldNames(), rowMeta.getDataTypes());
    }

    /** True when the set has no rows; the set is closed either way. */
    public static boolean checkEmptyAndClose(DataSet ds) {
        try {
            return ds.isEmpty();
        } finally {
            ds.close();
        }
    }

    /**
     * Appends one row for each of the values that no row holds in the field. Such a row is the
     * supplier's row (values in the set's field order) with the value put at position index; the
     * rows already there are kept as they are, and the set is returned unchanged when none is absent.
     */
    public static DataSet creatAbsentRow(DataSet ds, String field, Collection<String> values, int index,
                                         Supplier<Object[]> supplier) {
        Set<String> present = new HashSet<>();
        for (Row row : ds.copy()) {
            present.add(keyOf(row.get(field)));
        }
        List<Object[]> absentRows = new ArrayList<>();
        for (String value : values) {
            if (present.add(keyOf(value))) {
                Object[] row = supplier.get();
                row[index] = value;
                absentRows.add(row);
            }
        }
        if (absentRows.isEmpty()) {
            return ds;
        }
        RowMeta rowMeta = ds.getRowMeta();
        return ds.union(createRow(ALGO_KEY, rowMeta.getFieldNames(), rowMeta.getDataTypes(), absentRows));
    }

    /**
     * Splits the bank rows into those of the n banks (bankcate) with the largest total of the
     * field, and the rest. The right side is null when no other bank is left.
     */
    public static Pair<DataSet, DataSet> splitTopBank(DataSet ds, String field, int n) {
        Map<String, BigDecimal> bankTotals = new LinkedHashMap<>();
        for (Row row : ds.copy()) {
            BigDecimal value = row.getBigDecimal(field);
            bankTotals.merge(keyOf(row.get(BANK_FIELD)), value == null ? BigDecimal.ZERO : value, BigDecimal::add);
        }
        Set<String> topBanks = bankTotals.entrySet().stream()
                .sorted(Map.Entry.<String, BigDecimal>comparingByValue().reversed())
                .limit(n)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        DataSet topDs = ds.copy().filter(row -> topBanks.contains(keyOf(row.get(BANK_FIELD))));
        if (bankTotals.size() <= topBanks.size()) {
            return Pair.of(topDs, null);
        }
        return Pair.of(topDs, ds.filter(row -> !topBanks.contains(keyOf(row.get(BANK_FIELD)))));
    }

    /**
     * Rolls the sum fields up the org tree (rowid, pid): each node gets its own amounts plus those
     * of all nodes under it, nulls counting as zero. One row per node, with the keep fields
     * (comma-separated), rowid and the sums.
     */
    public static DataSet getSumDataSetByLevel(DataSet ds, List<String> sumFields, String keepFields) {
        List<String> fields = new ArrayList<>(Arrays.asList(keepFields.split("\\s*,\\s*")));
        if (fields.stream().noneMatch("rowid"::equalsIgnoreCase)) {
            fields.add("rowid");
        }
        RowMeta rowMeta = ds.getRowMeta();
        List<String> names = new ArrayList<>(fields);
        List<DataType> types = fields.stream().map(f -> rowMeta.getField(f).getDataType()).collect(Collectors.toList());
        for (String sumField : sumFields) {
            names.add(sumField);
            types.add(DataType.BigDecimalType);
        }
        List<Row> rows = new ArrayList<>();
        ds.copy().forEach(rows::add);
        BigDecimal[][] sums = rollUp(rows, sumFields);
        List<Object[]> result = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Object[] values = new Object[names.size()];
            for (int j = 0; j < fields.size(); j++) {
                values[j] = rows.get(i).get(fields.get(j));
            }
            System.arraycopy(sums[i], 0, values, fields.size(), sumFields.size());
            result.add(values);
        }
        return createRow(ALGO_KEY, names.toArray(new String[0]), types.toArray(new DataType[0]), result);
    }

    /**
     * The months of the trend up to the query date: twelve rows of showname (yyyy-MM), sortnum and
     * datestring (yyyy-MM-dd), oldest first with sortnum 1. The last row is the query date itself,
     * the others the last day of each of the eleven months before it.
     */
    public static DataSet getDateDateSet(Date queryDate) {
        SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        List<Object[]> rows = new ArrayList<>(12);
        Calendar cal = Calendar.getInstance();
        for (int i = 11; i >= 0; i--) {
            cal.setTime(queryDate);
            if (i > 0) {
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.add(Calendar.MONTH, -i);
                cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            }
            Date date = cal.getTime();
            rows.add(new Object[] {monthFormat.format(date), 12 - i, dayFormat.format(date)});
        }
        return createRow(ALGO_KEY, new String[] {"showname", "sortnum", "datestring"},
                new DataType[] {DataType.StringType, DataType.IntegerType, DataType.StringType}, rows);
    }

    /** Sets each of the fields to 0 where it is null. */
    public static DataSet updateValueWhenNull(DataSet ds, Collection<String> fields) {
        String[] names = fields.toArray(new String[0]);
        String[] exprs = fields.stream().map(f -> String.format("case when %1$s is null then 0 else %1$s end", f))
                .toArray(String[]::new);
        return ds.updateFields(names, exprs);
    }

    /** Adds each of the fields that the set lacks, with null values. */
    public static DataSet addAbsentFields(DataSet ds, Collection<String> fields) {
        List<String> absent = fields.stream().filter(f -> ds.getRowMeta().getFieldIndex(f, false) < 0)
                .collect(Collectors.toList());
        if (absent.isEmpty()) {
            return ds;
        }
        return ds.addFields(Collections.nCopies(absent.size(), "null").toArray(new String[0]),
                absent.toArray(new String[0]));
    }

    /**
     * Drops the rows whose sum fields are all zero or null. With isTree the set is an org tree
     * (rowid, pid), and a node also stays while a node under it has data.
     */
    public static DataSet removeNoDataTreeDs(DataSet ds, List<String> sumFields, boolean isTree) {
        if (!isTree) {
            return removeAllZeroRow(ds, sumFields);
        }
        List<Row> rows = new ArrayList<>();
        ds.copy().forEach(rows::add);
        BigDecimal[][] sums = rollUp(rows, sumFields);
        Set<Object> keptIds = new HashSet<>();
        for (int i = 0; i < rows.size(); i++) {
            if (Arrays.stream(sums[i]).anyMatch(v -> v.signum() != 0)) {
                keptIds.add(keyOf(rows.get(i).get("rowid")));
            }
        }
        return ds.filter(row -> keptIds.contains(keyOf(row.get("rowid"))));
    }

    /** Drops the rows whose named fields are all zero or null. */
    public static DataSet removeAllZeroRow(DataSet ds, Collection<String> fields) {
        return ds.filter(row -> fields.stream().map(row::getBigDecimal).anyMatch(v -> v != null && v.signum() != 0));
    }

    /**
     * The fields to select from the org tree joined with amounts, for getSumDataSetByLevel: the org
     * name as orgname first, then orgid, rowid, pid and the sum fields.
     */
    public static String[] getSelectField(List<String> sumFields) {
        List<String> fields = new ArrayList<>(Arrays.asList("mixorgname orgname", "orgid", "rowid", "pid"));
        fields.addAll(sumFields);
        return fields.toArray(new String[0]);
    }

    /**
     * Turns the values of the pivot field into columns: one row per distinct combination of the key
     * fields (comma-separated), then one column per pivot value, named prefix + value, holding the
     * value field (the first field that is neither a key nor the pivot field) of that combination,
     * or null where it has none. Columns follow the order in which their values first appear.
     */
    public static DataSet ChangeRowToColDataSet(DataSet ds, String pivotField, String keyFields, String prefix) {
        RowMeta rowMeta = ds.getRowMeta();
        List<String> keys = Arrays.asList(keyFields.split("\\s*,\\s*"));
        String valueField = Arrays.stream(rowMeta.getFieldNames())
                .filter(f -> !f.equalsIgnoreCase(pivotField) && keys.stream().noneMatch(f::equalsIgnoreCase))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no value field besides " + keyFields));
        Map<List<Object>, Map<String, BigDecimal>> cells = new LinkedHashMap<>();
        Map<String, Boolean> columns = new LinkedHashMap<>();
        for (Row row : ds.copy()) {
            List<Object> key = keys.stream().map(row::get).collect(Collectors.toList());
            String column = prefix + keyOf(row.get(pivotField));
            columns.put(column, true);
            BigDecimal value = row.getBigDecimal(valueField);
            Map<String, BigDecimal> rowCells = cells.computeIfAbsent(key, k -> new HashMap<>());
            if (value != null) {
                rowCells.merge(column, value, BigDecimal::add);
            }
        }
        List<String> names = new ArrayList<>(keys);
        List<DataType> types = keys.stream().map(f -> rowMeta.getField(f).getDataType()).collect(Collectors.toList());
        DataType valueType = rowMeta.getField(valueField).getDataType();
        for (String column : columns.keySet()) {
            names.add(column);
            types.add(valueType);
        }
        List<Object[]> rows = new ArrayList<>(cells.size());
        for (Map.Entry<List<Object>, Map<String, BigDecimal>> entry : cells.entrySet()) {
            List<Object> values = new ArrayList<>(entry.getKey());
            for (String column : columns.keySet()) {
                values.add(entry.getValue().get(column));
            }
            rows.add(values.toArray());
        }
        return createRow(ALGO_KEY, names.toArray(new String[0]), types.toArray(new DataType[0]), rows);
    }

    /**
     * Per row, the sum fields of the row and all rows under it in the rowid/pid tree (a row's pid
     * names its parent's rowid); nulls count as zero.
     */
    private static BigDecimal[][] rollUp(List<Row> rows, List<String> sumFields) {
        Map<String, Integer> indexById = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            indexById.putIfAbsent(keyOf(rows.get(i).get("rowid")), i);
        }
        BigDecimal[][] sums = new BigDecimal[rows.size()][sumFields.size()];
        for (BigDecimal[] rowSums : sums) {
            Arrays.fill(rowSums, BigDecimal.ZERO);
        }
        for (int i = 0; i < rows.size(); i++) {
            Set<Integer> visited = new HashSet<>();
            for (Integer node = i; node != null && visited.add(node); node = indexById.get(keyOf(rows.get(node).get("pid")))) {
                for (int j = 0; j < sumFields.size(); j++) {
                    BigDecimal value = rows.get(i).getBigDecimal(sumFields.get(j));
                    if (value != null) {
                        sums[node][j] = sums[node][j].add(value);
                    }
                }
            }
        }
        return sums;
    }

    /** The value as text to compare by: numbers without trailing zeros, so 1, 1L, "1" and 1.0 match. */
    private static String keyOf(Object value) {
        if (value == null) {
            return null;
        }
        String text = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value).trim();
        try {
            return new BigDecimal(text).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return text;
        }
    }
}
