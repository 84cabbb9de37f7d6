// Stand-in for the host platform's API: a column of a list report, known by its field key.
package kd.bos.entity.report;

public class ReportColumn {
    private final String fieldKey;

    public ReportColumn(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
