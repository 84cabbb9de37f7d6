// Stand-in for the host platform's API: an open report page.
package kd.bos.mvc.report;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class ReportView extends FormView {
    public ReportView(String pageId, String formId, IFormView parentView) {
        super(pageId, formId, parentView);
    }
}
