// Stand-in for the host platform's API: an open list report page, opened with a show parameter, with its query.
package kd.bos.mvc.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.report.IReportView;

public class ListReportView extends ReportView implements IReportView {
    private final FormShowParameter formShowParameter;
    private ReportQueryParam queryParam = new ReportQueryParam();

    public ListReportView(String pageId, FormShowParameter formShowParameter, IFormView parentView) {
        super(pageId, formShowParameter.getFormId(), parentView);
        this.formShowParameter = formShowParameter;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public String getEntityId() {
        return getFormId();
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** The host runs a query: it becomes the report's current one. */
    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
