/*
 * Models one Anthropic message as a role plus a list of content blocks. Claude3Item supplies the
 * block shape, and its type defaults to "text", so callers only need to set the text.
 */
package kd.ai.gai.core.domain.llm.base;

import java.util.List;

import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.trust.annotation.MaskingField;

/**
 * One message of the Anthropic Messages request: a role and a list of content blocks.
 */
public class MessageItem4Claude3 {
    private LlmRole role;
    @MaskingField
    private List<Claude3Item> content;

    public MessageItem4Claude3() {
    }

    public LlmRole getRole() {
        return role;
    }

    public void setRole(LlmRole role) {
        this.role = role;
    }

    public List<Claude3Item> getContent() {
        return content;
    }

    public void setContent(List<Claude3Item> content) {
        this.content = content;
    }

    /**
     * A text content block: {"type":"text","text":...}.
     */
    public static class Claude3Item {
        /**
         * Initialized here so that both constructors yield a text block. setType can replace the
         * value.
         */
        private String type = "text";
        @MaskingField
        private String text;

        public Claude3Item() {
        }

        /**
         * With this constructor, building a block takes a single call.
         */
        public Claude3Item(String text) {
            this.text = text;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
