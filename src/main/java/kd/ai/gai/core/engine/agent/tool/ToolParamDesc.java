/*
 * Pairs each key used to describe a tool (name, description, parameters) with the Chinese label
 * text shown for it, plus a NULL entry whose text says the tool call found no data.
 */
package kd.ai.gai.core.engine.agent.tool;

public enum ToolParamDesc {

    NAME("name", "名称: "),
    DESC("desc", "描述: "),
    PARAM("param", "参数： "),

    NULL("NULL", "工具调用未查找到数据"),

    ;

    private String desc;
    private String name;

    ToolParamDesc(String name, String desc){
        this.desc = desc;
        this.name = name;
    }

    public String getDesc(){
        return desc;
    }

    public String getName(){
        return name;
    }

    /**
     * Scans the constants and compares keys ignoring case, so "PARAM" and "param" both give PARAM;
     * an unknown key or null gives null.
     */
    public static ToolParamDesc parseDesc(String name){
        for(ToolParamDesc toolParamDesc : ToolParamDesc.values()){
            if(toolParamDesc.getName().equalsIgnoreCase(name)){
                return toolParamDesc;
            }
        }
        return null;
    }
}
