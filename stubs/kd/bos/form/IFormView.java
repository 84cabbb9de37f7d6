// Stand-in for the host platform's API: an open form page.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    IDataModel getModel();

    IPageCache getPageCache();

    IFormView getParentView();

    Control getControl(String key);

    void showForm(FormShowParameter parameter);

    void setClientReturnData(Object data);
}
