// Stand-in for the host platform's API: the filter items of a report query.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class FilterInfo {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    /** The last item with this name, or null. */
    public FilterItemInfo getFilterItem(String propName) {
        FilterItemInfo found = null;
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equals(propName)) {
                found = item;
            }
        }
        return found;
    }

    public void addFilterItem(String propName, Object value) {
        filterItems.add(new FilterItemInfo(propName, value, "="));
    }

    public String getString(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null || item.getValue() == null ? null : String.valueOf(item.getValue());
    }
}
