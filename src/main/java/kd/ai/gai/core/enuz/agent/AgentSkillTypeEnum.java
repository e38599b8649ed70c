/*
 * Enumerates the skill kinds an agent can carry, each with a stable id and a display name, and
 * resolves an id string back to its kind.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * Agent支持的技能类型
 */
public enum AgentSkillTypeEnum {

    TOOL("tool", "工具"),
    OPENAPI("openapi", "OpenAPI"),
    PROCESS("process", "任务流"),
    PROMPT("prompt", "提示词"),
    RAG("rag", "知识库");

    private final String id;
    private final String name;

    AgentSkillTypeEnum(String id, String name){
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Unknown or null ids fall back to TOOL instead of null, so "rag" gives RAG but "x" gives
     * TOOL.
     */
    public static AgentSkillTypeEnum fromId(String id){
        for(AgentSkillTypeEnum e : AgentSkillTypeEnum.values()){
            if(e.getId().equals(id)){
                return e;
            }
        }
        return TOOL;
    }
}
