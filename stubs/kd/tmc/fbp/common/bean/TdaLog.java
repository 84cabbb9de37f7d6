// Stand-in for the host platform's API: the run log of one report or data-service request.
package kd.tmc.fbp.common.bean;

public class TdaLog {
    private String formId;
    private Long dataService;
    private String snapitem;
    private Long orgView;
    private Long org;
    private Long costtime;
    private String exception;
    private String desc;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Long getDataService() {
        return dataService;
    }

    public void setDataService(Long dataService) {
        this.dataService = dataService;
    }

    public String getSnapitem() {
        return snapitem;
    }

    public void setSnapitem(String snapitem) {
        this.snapitem = snapitem;
    }

    public Long getOrgView() {
        return orgView;
    }

    public void setOrgView(Long orgView) {
        this.orgView = orgView;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getCosttime() {
        return costtime;
    }

    public void setCosttime(Long costtime) {
        this.costtime = costtime;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /** Joins a description gathered so far and a further one with a full-width colon. */
    public void setDesc(String desc, String more) {
        this.desc = desc == null || desc.isEmpty() ? more : desc + "：" + more;
    }
}
