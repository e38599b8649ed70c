// Stand-in of the host platform API (kd.bos): a menu of a business app (from host entity bos_devportal_appmenu).
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class AppMenuInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String appId;
    private LocaleString name;
    private String formId;
    private LocaleString formName;
    private String paramType;
    private LocaleString description;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public LocaleString getFormName() { return formName; }
    public void setFormName(LocaleString formName) { this.formName = formName; }
    /** How the menu opens its form: ListShowParameter, BillShowParameter, FormShowParameter or ReportShowParameter. */
    public String getParamType() { return paramType; }
    public void setParamType(String paramType) { this.paramType = paramType; }
    public LocaleString getDescription() { return description; }
    public void setDescription(LocaleString description) { this.description = description; }
}
