// Stand-in of the host platform API (kd.bos): the numbering rule of an entity (a prefix plus a running number).
package kd.bos.coderule.api;

public class CodeRuleInfo implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String bizObjectId;
    private String prefix;

    public CodeRuleInfo() {
    }

    public CodeRuleInfo(String bizObjectId, String prefix) {
        this.bizObjectId = bizObjectId;
        this.prefix = prefix;
    }

    public String getBizObjectId() {
        return bizObjectId;
    }

    public void setBizObjectId(String bizObjectId) {
        this.bizObjectId = bizObjectId;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
