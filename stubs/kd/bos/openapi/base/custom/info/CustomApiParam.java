// Stand-in of the host platform API (kd.bos): one request/response parameter of a custom OpenAPI (a tree by level).
package kd.bos.openapi.base.custom.info;

import java.util.ArrayList;
import java.util.List;

public class CustomApiParam {
    private String paramName;
    private String paramType;
    private String desc;
    private String example;
    private boolean required;
    private int level = 1;
    private List<CustomApiParam> childList = new ArrayList<>();

    public String getParamName() { return paramName; }
    public void setParamName(String paramName) { this.paramName = paramName; }
    public String getParamType() { return paramType; }
    public void setParamType(String paramType) { this.paramType = paramType; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public String getExample() { return example; }
    public void setExample(String example) { this.example = example; }
    public boolean isRequired() { return required; }
    public void setRequired(boolean required) { this.required = required; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public List<CustomApiParam> getChildList() { return childList; }
    public void setChildList(List<CustomApiParam> childList) { this.childList = childList; }
}
