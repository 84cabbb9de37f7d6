// Stand-in for the host platform's API: a form's data model.
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String name);

    void setValue(String name, Object value);

    MainEntityType getDataEntityType();
}
