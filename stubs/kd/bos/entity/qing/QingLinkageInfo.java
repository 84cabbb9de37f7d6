// Stand-in for the host platform's API: one report that a Qing chart element links to.
package kd.bos.entity.qing;

public class QingLinkageInfo {
    private String formKey;
    private String formDisplayName;
    private String formPrimaryKey;

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public String getFormDisplayName() {
        return formDisplayName;
    }

    public void setFormDisplayName(String formDisplayName) {
        this.formDisplayName = formDisplayName;
    }

    public void setFormPrimaryKey(String formPrimaryKey) {
        this.formPrimaryKey = formPrimaryKey;
    }
}
