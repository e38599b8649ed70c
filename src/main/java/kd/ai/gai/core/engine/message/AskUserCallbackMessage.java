/*
 * Holds what handling an ask-user callback needs: the originating chat message, the AskUserMessage
 * that was sent, a runtime document map and a start timestamp. Every field is a plain
 * getter/setter pair with no checks. startTs stays 0 until setStartTs is called.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.engine.ActionCallbackMessage;

public class AskUserCallbackMessage extends ActionCallbackMessage {

    private ChatMessage chatMessage;
    private Map<String, Object> runtimeDoc;
    private AskUserMessage message;
    private long startTs;


    public ChatMessage getChatMessage() {
        return chatMessage;
    }

    public void setChatMessage(ChatMessage chatMessage) {
        this.chatMessage = chatMessage;
    }

    public Map<String, Object> getRuntimeDoc() {
        return runtimeDoc;
    }

    public void setRuntimeDoc(Map<String, Object> runtimeDoc) {
        this.runtimeDoc = runtimeDoc;
    }

    public AskUserMessage getMessage() {
        return message;
    }

    public void setMessage(AskUserMessage message) {
        this.message = message;
    }

    public long getStartTs() {
        return startTs;
    }

    public void setStartTs(long startTs) {
        this.startTs = startTs;
    }
}
