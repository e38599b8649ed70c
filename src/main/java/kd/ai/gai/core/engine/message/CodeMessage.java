/*
 * Bean for one code node run: the script text, its language, the input map and the JSON-parse
 * switch, with flowId and nodeId. Setters store values as given, and no field has a default
 * besides the primitives' 0 and false.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.engine.Message;

/**
 * Script of a code node with the inputs it runs on ($input).
 */
public class CodeMessage extends Message {

    private static final long serialVersionUID = 8127706235311954762L;

    private long flowId;
    private int nodeId;
    private String code;
    /**
     * Stored as passed, so the caller and the message share the same map instance.
     */
    private Map<String, Object> inParams;
    /**
     * Whether the script result is parsed as JSON into the node outputs.
     */
    private boolean enableParseJson;
    /**
     * No default; null when never set.
     */
    private String language;

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Map<String, Object> getInParams() {
        return inParams;
    }

    public void setInParams(Map<String, Object> inParams) {
        this.inParams = inParams;
    }

    /**
     * false unless set, so by default the script result is not parsed as JSON.
     */
    public boolean isEnableParseJson() {
        return enableParseJson;
    }

    public void setEnableParseJson(boolean enableParseJson) {
        this.enableParseJson = enableParseJson;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
