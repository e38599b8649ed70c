/*
 * Mutable, serializable description of an agent. Lombok adds class-level getters and setters
 * wherever no method of that name is written. Hand-written accessors cover assistantId,
 * rememberCount and openApiList. The lists of questions, knowledge bases, tools, prompts,
 * processes and open APIs stay null until set.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Lombok skips any accessor whose name already exists. The hand-written setters for assistantId,
 * rememberCount and openApiList, and the getters for assistantId and rememberCount, therefore
 * replace the generated ones.
 */
@Setter
@Getter
public class Agent implements Serializable {
    /**
     * 智能体id
     */
    private Long agentId;

    /**
     * A Long argument, null included, resolves to this overload. A primitive long resolves to the
     * one below, so the field can become null only through this overload.
     */
    public void setAssistantId(Long assistantId) {
        this.assistantId = assistantId;
    }

    /**
     * Accepts null. After that, getRememberCount throws NullPointerException when it unboxes the
     * field.
     */
    public void setRememberCount(Integer rememberCount) {
        this.rememberCount = rememberCount;
    }

    public void setAssistantId(long assistantId) {
        this.assistantId = assistantId;
    }

    /**
     * Unboxes to long and returns 0 while assistantId is null, as it is on a
     * new instance.
     */
    public long getAssistantId() {
        return assistantId == null ? 0L : assistantId;
    }

    public void setRememberCount(int rememberCount) {
        this.rememberCount = rememberCount;
    }

    /**
     * Unboxes rememberCount. The field starts at 0 and can become null only through the Integer
     * setter.
     */
    public int getRememberCount() {
        return rememberCount;
    }

    /**
     * Raw List parameter, so a list of any element type is accepted. A wrong element fails with
     * ClassCastException only when code reads it as OpenApi.
     */
    public void setOpenApiList(List openApiList) {
        this.openApiList = openApiList;
    }

    /**
     * 编号
     */
    private Long assistantId;
    /**
     * 标识
     */
    private String number;
    /**
     * 名称
     */
    private String name;
    /**
     * 描述
     */
    private String description;
    /**
     * 头像
     */
    private String picture;
    /**
     * 头像背景
     */
    private String bgColor;
    /**
     * 智能体名称
     */
    private String agentName;
    /**
     * 版本
     */
    private String version;
    /**
     * 开场白
     */
    private String prologue;
    /**
     * 模型标识
     */
    private String llm;
    /**
     * 模型uid
     */
    private String llmNumber;
    /**
     * 模型种类
     */
    private String llmStyle;

    /**
     * 角色风格
     */
    private String roleMode;
    /**
     * 助手类型
     */
    private String type;
    /**
     * 记录的会话数量，历史消息的记录条数
     */
    private Integer rememberCount = 0;
    /**
     * 标识角色的描述
     */
    private String roleDescTag;
    /**
     * 是否启用
     */
    private String enable;

    /**
     * 问题
     */
    private List<Question> questionList;

    /**
     * 知识库
     */
    private List<Repo> repoList;

    /**
     * 工具
     */
    private List<Tool> toolList;

    /**
     * 提示词
     */
    private List<Prompt> promptList;

    /**
     * 流程
     */
    private List<Process> processList;

    private List<OpenApi> openApiList;

    /**
     * 修改者
     */
    private String modifierName;
    /**
     * 修改时间
     */
    private String modifyTime;
    /**
     * 是否支持知识库自动调用
     */
    private int repoAutoCall;

}
