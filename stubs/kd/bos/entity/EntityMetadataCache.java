// Stand-in for the host platform's API: form metadata, read from the store's bos_formmeta table.
package kd.bos.entity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;

import kd.bos.db.StandInStore;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    /** The display name is the stored form name, or the form id when the form is not stored. */
    public static MainEntityType getDataEntityType(String formId) {
        try (PreparedStatement ps = StandInStore.connection().prepareStatement("select name from bos_formmeta where number = ?")) {
            ps.setString(1, formId);
            try (ResultSet rs = ps.executeQuery()) {
                return new MainEntityType(rs.next() ? rs.getString(1) : formId, Collections.emptyList());
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
