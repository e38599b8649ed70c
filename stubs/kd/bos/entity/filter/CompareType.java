// Stand-in of the host platform API (kd.bos): a compare type of list filters (id and display name).
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public class CompareType implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String id;
    private final LocaleString name;

    public CompareType(String id, LocaleString name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }
}
