// Stand-in for the host platform's API: form metadata, read from the store's bos_formmeta table.
package kd.bos.entity;

import java.util.Collections;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    /** The display name is the stored form name, or the form id when the form is not stored. */
    public static MainEntityType getDataEntityType(String formId) {
        DataSet forms = QueryServiceHelper.queryDataSet("EntityMetadataCache", "bos_formmeta", "name",
                new QFilter("number", "=", formId).toArray(), null);
        return new MainEntityType(forms.hasNext() ? forms.next().getString("name") : formId, Collections.emptyList());
    }
}
