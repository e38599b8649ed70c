/*
 * Classifies the steps of a run by id and display name, and resolves a stored id back to its type.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * RunStep类型
 */
public enum RunStepTypeEnum {

    RETRIEVAL("retrieval", "检索"),
    ACTION("action", "工具调用"),
    THOUGHT("thought", "思考"),
    LLM_GENERATION("llm_generation", "大语言模型生成"),
    ;

    private final String id;
    private final String name;

    RunStepTypeEnum(String id, String name){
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
     * Unlike AgentSkillTypeEnum.fromId, an unknown or null id returns null, so callers must check
     * the result.
     */
    public static RunStepTypeEnum fromId(String id){
        for(RunStepTypeEnum e : RunStepTypeEnum.values()){
            if(e.getId().equals(id)){
                return e;
            }
        }
        return null;
    }
}
