/*
 * Lists the agent module's configurable parameters, each pairing its storage key with a readable
 * label; getId gives the key and getName the label.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * 配置参数枚举
 */
public enum ParamConfigEnum {

    STRUCTURE_REPO_ENABLE("structure_repo_enable", "是否启用结构化知识库"),
    PROMPT_REPO_ENABLE("prompt_repo_enable","提示词-知识库配置"),
    PROMPT_OPTIMITIZE_TEMPLATE("prompt_optimitize_template","自动优化提示词配置"),
    ALLOW_ACCESS_INTERNAL_IP("allow_access_internal_ip", "是否允许访问内网IP段"),
    MCP_TOOL_ENABLE("mcp_tool_enable","启用MCP工具"),//是否支持mcp工具调用
    /**
     * This lone semicolon lets new keys be appended above it as single lines.
     */
    ;

    private final String id;
    private final String name;

    ParamConfigEnum(String id, String name){
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
