// Stand-in for the host platform's API: an open form page with its model, page cache and controls; what it opens and
// what it returns to the client are kept for the caller to see.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;

public class FormView implements IFormView {
    private final String pageId;
    private final String formId;
    private final IFormView parentView;
    private final PageCache pageCache;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Object> clientReturnData = new ArrayList<>();
    private final IDataModel model = new IDataModel() {
        public Object getValue(String name) {
            return values.get(name);
        }

        public void setValue(String name, Object value) {
            values.put(name, value);
        }

        // A new entity type is built on each call from the keys set so far, not from form
        // metadata, so a field appears only once a value has been set.
        public MainEntityType getDataEntityType() {
            return new MainEntityType(formId, values.keySet());
        }
    };

    public FormView(String pageId, String formId, IFormView parentView) {
        this.pageId = pageId;
        this.formId = formId;
        this.parentView = parentView;
        this.pageCache = new PageCache(pageId);
    }

    public String getPageId() {
        return pageId;
    }

    public String getFormId() {
        return formId;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public IFormView getParentView() {
        return parentView;
    }

    public Control getControl(String key) {
        return controls.get(key);
    }

    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    /**
     * No form opens here: the parameter is only appended, so no page or plug-in of the target form
     * runs.
     */
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public void setClientReturnData(Object data) {
        clientReturnData.add(data);
    }

    public List<Object> getClientReturnData() {
        return clientReturnData;
    }
}
