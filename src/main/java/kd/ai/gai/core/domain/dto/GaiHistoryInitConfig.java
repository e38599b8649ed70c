/*
 * Extends the assistant-and-user initialization with a chat trace id. The constructor passes the
 * session, assistant and user ids to the three-argument parent constructor, which looks up the
 * user and the assistant, and then stores the trace id.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;

/**
 * 会话历史初始化配置
 */
public class GaiHistoryInitConfig extends GaiInitConfig  implements Serializable {

    private String chatTraceId;
    public GaiHistoryInitConfig(String chatSessionId, String chatTraceId, long assistantId, long userId) {
        super(chatSessionId, assistantId, userId);
        this.chatTraceId = chatTraceId;
    }

    public String getChatTraceId() {
        return chatTraceId;
    }

    public void setChatTraceId(String chatTraceId) {
        this.chatTraceId = chatTraceId;
    }
}
