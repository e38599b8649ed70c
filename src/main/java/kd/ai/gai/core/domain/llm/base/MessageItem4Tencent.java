/*
 * One chat message for the Tencent request body. Its @JSONField annotations rename the fastjson
 * keys for role and content.
 */
package kd.ai.gai.core.domain.llm.base;

import com.alibaba.fastjson.annotation.JSONField;

import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.trust.annotation.MaskingField;

/**
 * One chat message of the Tencent request, whose keys are PascalCase.
 */
public class MessageItem4Tencent {
    /**
     * Without this annotation, fastjson would write the lowercase property name "role".
     */
    @JSONField(name = "Role")
    private LlmRole role;
    @MaskingField
    @JSONField(name = "Content")
    private String content;

    public MessageItem4Tencent() {
    }

    public LlmRole getRole() {
        return role;
    }

    public void setRole(LlmRole role) {
        this.role = role;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
