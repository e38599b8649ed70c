/*
 * Classifies chat messages by their source, each with a Long id and a description. The ids run 0
 * to 4 in declaration order.
 */
package kd.ai.gai.core.enuz;

/**
 * 对话消息类型枚举
 */
public enum ChatMessageTypeEnum {
    USER(0L, "用户创建"),
    ASSISTANT(1L, "助手创建的结果消息"),
    RUNSTEP(2L, "助手创建的中间步骤（RunStep）消息"),
    PROCESS(3L, "GPT任务过程中产生的其他消息（非大模型消息，如：文本、超链接、iframe、图片）"),
    VISION(4L, "视觉识别服务的消息(包含提取以及回填内容)"),
    ;
    private final Long id;
    private final String name;

    ChatMessageTypeEnum(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
