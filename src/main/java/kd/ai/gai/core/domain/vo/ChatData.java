/*
 * A mutable payload for one chat message or stream fragment, filled through setters after the
 * empty constructor. It shares id, taskId, flowId and chatTraceId with ContextData, so a reply's
 * text and its cited sources can carry the same identifiers. The primitives index, stream and
 * concatLast start as 0 and false; every other field starts null.
 */
package kd.ai.gai.core.domain.vo;

import java.util.List;

import kd.ai.gai.core.domain.llm.LLMSearchInfo;

/**
 * Payload of a chat (or think_chat) action: one message or stream fragment of a chat session.
 */
public class ChatData {
    private String id;
    private String taskId;
    private String flowId;
    private int index;
    private String message;
    private boolean stream;
    private boolean concatLast;
    /**
     * The list is stored as given, and it stays null when no references are set.
     */
    private List<LLMSearchInfo> searchInfo;
    private String chatTraceId;

    public ChatData() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public boolean isConcatLast() {
        return concatLast;
    }

    public void setConcatLast(boolean concatLast) {
        this.concatLast = concatLast;
    }

    public List<LLMSearchInfo> getSearchInfo() {
        return searchInfo;
    }

    public void setSearchInfo(List<LLMSearchInfo> searchInfo) {
        this.searchInfo = searchInfo;
    }

    public String getChatTraceId() {
        return chatTraceId;
    }

    public void setChatTraceId(String chatTraceId) {
        this.chatTraceId = chatTraceId;
    }
}
