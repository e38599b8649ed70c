/*
 * A mutable bean for one chat message, shared by several providers' request bodies. role is an
 * LlmRole enum, content carries @MaskingField, and name stays null unless it is set.
 */
package kd.ai.gai.core.domain.llm.base;

import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.trust.annotation.MaskingField;

/**
 * One chat message of an OpenAI-style request body: role (written by enum name), content and an
 * optional name.
 */
public class MessageItem4AzureBaiduTencentXf {
    private LlmRole role;
    @MaskingField
    private String content;
    /**
     * fastjson leaves null fields out of its output by default, so an unset name adds no key to
     * the body.
     */
    private String name;

    public MessageItem4AzureBaiduTencentXf() {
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
