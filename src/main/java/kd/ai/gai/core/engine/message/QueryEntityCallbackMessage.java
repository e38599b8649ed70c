/*
 * LLMParsedMessage subtype carrying the context of an entity query callback. That context is the
 * page and global session ids, the originating chat message, a show-message flag, a start
 * timestamp, the entity number, the selected properties and a metadata string. Passed to
 * JsonUtil.messageToJson, it resolves to the LLMParsedMessage overload and goes through that
 * type's registered adapter. JsonUtil.toJson instead reflects over its runtime class.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;

public class QueryEntityCallbackMessage extends LLMParsedMessage {


    private String pageId;

    private String globalSessionId;

    private ChatMessage chatMessage;

    /**
     * False unless setShowMessage(true) is called.
     */
    private boolean showMessage;
    private long startTs;
    // 实体编号
    private String entityNumber;
    // 查询字段
    private String selectProperties;
    /**
     * Metadata is kept as a raw string; this class neither parses nor validates it.
     */
    private String metaData;

    public ChatMessage getChatMessage() {
        return chatMessage;
    }

    public void setChatMessage(ChatMessage chatMessage) {
        this.chatMessage = chatMessage;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public long getStartTs() {
        return startTs;
    }

    public void setStartTs(long startTs) {
        this.startTs = startTs;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getSelectProperties() {
        return selectProperties;
    }

    public void setSelectProperties(String selectProperties) {
        this.selectProperties = selectProperties;
    }

    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }
}
