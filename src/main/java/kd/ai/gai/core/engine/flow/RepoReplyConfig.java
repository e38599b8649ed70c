/*
 * Serializable settings for a knowledge reply. It holds a model identifier, user and system
 * prompts, and flags for citing knowledge-base references, showing the message and enabling long
 * memory. It also holds a long-memory count, a string-to-string variable map and the user input.
 * The fields only hold values, with defaults applied by their initializers.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * 知识回复配置
 */
public class RepoReplyConfig implements Serializable {
    /**
     * Carries the same serialVersionUID value as QueryEntityConfig. Each id only governs its own
     * class's serialized form.
     */
    private static final long serialVersionUID = -6617920445948050166L;

    /**
     * The no-arg form keeps the initializer defaults: reference and showMessage are true,
     * enableChatMsg is false and rememberCount is one.
     */
    public RepoReplyConfig(){}


    /**
     * Sets every field except varMap and userInput, which stay null. The parameter order puts
     * showMessage before reference, the reverse of the field order, so positional callers must
     * match it.
     */
    public RepoReplyConfig(String llm, String userPrompt, String sysPrompt, boolean showMessage, boolean reference, boolean enableChatMsg, BigDecimal rememberCount) {
        this.llm = llm;
        this.userPrompt = userPrompt;
        this.sysPrompt = sysPrompt;
        this.showMessage = showMessage;
        this.reference = reference;
        this.enableChatMsg = enableChatMsg;
        this.rememberCount = rememberCount;
    }

    private String llm;

    private String userPrompt;

    private String sysPrompt;

    //知识库参考引用标识
    private boolean reference = true;

    //展示消息内容标识
    private boolean showMessage = true;

    //开启长记忆标识
    private boolean enableChatMsg = false;

    //长记忆数量
    private BigDecimal rememberCount = new BigDecimal(1);

    private Map<String, String> varMap;

    private String userInput;

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
    }

    public String getUserPrompt() {
        return userPrompt;
    }

    public void setUserPrompt(String userPrompt) {
        this.userPrompt = userPrompt;
    }

    public boolean isReference() {
        return reference;
    }

    public void setReference(boolean reference) {
        this.reference = reference;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public Map<String, String> getVarMap() {
        return varMap;
    }

    public void setVarMap(Map<String, String> varMap) {
        this.varMap = varMap;
    }

    public String getSysPrompt() {
        return sysPrompt;
    }

    public void setSysPrompt(String sysPrompt) {
        this.sysPrompt = sysPrompt;
    }

    public boolean isEnableChatMsg() {
        return enableChatMsg;
    }

    public void setEnableChatMsg(boolean enableChatMsg) {
        this.enableChatMsg = enableChatMsg;
    }

    /**
     * A BigDecimal should be compared with compareTo, because equals also checks scale: new
     * BigDecimal(1) does not equal new BigDecimal("1.0").
     */
    public BigDecimal getRememberCount() {
        return rememberCount;
    }

    public void setRememberCount(BigDecimal rememberCount) {
        this.rememberCount = rememberCount;
    }
}
