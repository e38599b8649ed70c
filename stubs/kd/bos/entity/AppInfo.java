// Stand-in of the host platform API (kd.bos): a business app (from host entity bos_devportal_bizapp).
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String number;
    private LocaleString name;
    private LocaleString description;
    private String cloudId;
    private String cloudNum;
    private String homeId;
    private String homeNum;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    /** The app's id (the same as getId). */
    public String getAppId() { return id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public LocaleString getDescription() { return description; }
    public void setDescription(LocaleString description) { this.description = description; }
    public String getCloudId() { return cloudId; }
    public void setCloudId(String cloudId) { this.cloudId = cloudId; }
    public String getCloudNum() { return cloudNum; }
    public void setCloudNum(String cloudNum) { this.cloudNum = cloudNum; }
    /** The page id of the app's home page. */
    public String getHomeId() { return homeId; }
    public void setHomeId(String homeId) { this.homeId = homeId; }
    /** The form number of the app's home page. */
    public String getHomeNum() { return homeNum; }
    public void setHomeNum(String homeNum) { this.homeNum = homeNum; }
}
