/*
 * Base of the detail list reports. queryDataSet turns the report's filter items into a parameter map
 * (with allorgids, the selected org and its subordinates, and basecurrency, the chosen currency), asks the
 * subclass for its rows with getDataSet, lets it finish them in beforeReturn, orders them by
 * getOrderByList and appends one total row (sumlevel 1) summing getSumLists and the count field; detail
 * rows have sumlevel 0. The amount unit applies to getCovertList. getHyperlinkMap and getHyperlinkEntity
 * tell the host's detail form which cell opens which record.
 */
package kd.tmc.tda.report.common.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

public abstract class AbstractDetailDataPlugin extends AbstractDecisionAnlsDataPlugin {
    /** The org view of the running query, for the org names of beforeReturn. */
    private Long orgViewId;

    /** Each column is {field, caption, type (text, decimal, date, integer, combofield, checkbox), flag[, items]}. */
    public abstract List<Object[]> getColumnItems();

    protected abstract DataSet getDataSet(Map<String, Object> paramMap);

    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = SnapDataHelper.transQueryParam(queryParam);
        DynamicObject orgView = (DynamicObject) paramMap.get("orgview");
        DynamicObject org = (DynamicObject) paramMap.get("org");
        orgViewId = orgView.getLong("id");
        paramMap.put("allorgids", TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgView.getLong("id"),
                Collections.singletonList(org.getLong("id")), true));
        if (paramMap.get("basecurrency") == null && paramMap.get("currency") != null) {
            paramMap.put("basecurrency", ((DynamicObject) paramMap.get("currency")).getLong("id"));
        }
        DataSet ds = beforeReturn(getDataSet(paramMap));
        if (!getOrderByList().isEmpty()) {
            ds = ds.orderBy(getOrderByList().toArray(new String[0]));
        }
        ds = ds.addField("0", "sumlevel");
        List<String> totalFields = new ArrayList<>(getSumLists());
        if (getCountField() != null) {
            totalFields.add(getCountField());
        }
        if (totalFields.isEmpty()) {
            return ds;
        }
        DataSet copy = ds.copy();
        GroupbyDataSet total = ds.groupBy();
        for (String field : totalFields) {
            total = total.sum(field);
        }
        DataSet totalRow = total.finish();
        List<String> select = new ArrayList<>();
        for (String field : copy.getRowMeta().getFieldNames()) {
            select.add(totalFields.contains(field) ? field : "sumlevel".equals(field) ? "1 as sumlevel" : "null as " + field);
        }
        return copy.union(totalRow.select(select.toArray(new String[0])));
    }

    /**
     * Hook to finish the rows before they are ordered and totalled; by default a row's orgname becomes the
     * name in the org view of its company (the org id), where the rows have both fields.
     */
    protected DataSet beforeReturn(DataSet result) {
        List<String> fields = Arrays.asList(result.getRowMeta().getFieldNames());
        if (!fields.contains("company") || !fields.contains("orgname")) {
            return result;
        }
        result = result.leftJoin(TmcOrgDataHelper.getOrgDateSet(orgViewId)).on("company", "rowid")
                .select(fields.toArray(new String[0]), new String[] {"mixorgname"}).finish();
        return result.updateField("orgname", "mixorgname").removeFields("mixorgname");
    }

    /** The field whose sum counts the rows, or null. */
    protected String getCountField() {
        return null;
    }

    protected List<String> getSumLists() {
        return Collections.emptyList();
    }

    /** The fields shown in the amount unit. */
    protected Set<String> getCovertList() {
        return new HashSet<>(getSumLists());
    }

    @Override
    protected Set<String> getAmountFields() {
        return getCovertList();
    }

    protected List<String> getOrderByList() {
        return Collections.emptyList();
    }

    /** The cell field that links and the field holding the linked record's id. */
    public Map<String, String> getHyperlinkMap() {
        return Collections.emptyMap();
    }

    /** The entity that a clicked cell opens. */
    public Function<HyperLinkClickEvent, String> getHyperlinkEntity() {
        return event -> null;
    }

    /** Combo items from value, name, value, name, ... */
    protected List<ValueMapItem> getValueMapItemList(String... valueNames) {
        List<ValueMapItem> items = new ArrayList<>();
        for (int i = 0; i + 1 < valueNames.length; i += 2) {
            items.add(new ValueMapItem(valueNames[i], new LocaleString(valueNames[i + 1])));
        }
        return items;
    }
}
