// Stand-in for the host platform's API: an open list report page: what it was opened with and its current query.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
    FormShowParameter getFormShowParameter();

    /** The key of the report's entity (the form id). */
    String getEntityId();

    /** The query of the rows the report shows. */
    ReportQueryParam getQueryParam();
}
