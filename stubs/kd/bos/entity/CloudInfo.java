// Stand-in of the host platform API (kd.bos): a business cloud (from host entity bos_devportal_bizcloud).
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class CloudInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String number;
    private LocaleString name;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
}
