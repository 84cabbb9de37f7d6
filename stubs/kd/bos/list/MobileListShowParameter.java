// Stand-in for the host platform's API: the parameter of a mobile list to open.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class MobileListShowParameter extends FormShowParameter {
    private boolean showTitle;
    private String billFormId;

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /** The form whose rows the list shows. */
    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }
}
