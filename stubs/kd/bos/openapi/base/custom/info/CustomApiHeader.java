// Stand-in of the host platform API (kd.bos): one request header of a custom OpenAPI.
package kd.bos.openapi.base.custom.info;

public class CustomApiHeader {
    private String name;
    private String desc;
    private String example;

    public CustomApiHeader() {
    }

    public CustomApiHeader(String name, String desc, String example) {
        this.name = name;
        this.desc = desc;
        this.example = example;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public String getExample() { return example; }
    public void setExample(String example) { this.example = example; }
}
