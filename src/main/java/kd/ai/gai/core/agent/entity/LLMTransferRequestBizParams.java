/*
 * Carries the two inputs of a model relay call, the target service number and the body to forward,
 * as a serializable bean filled through its setters.
 */
package kd.ai.gai.core.agent.entity;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * Parameters of the LLM relay call (GaiLLMTransferService.llmPromptRequest).
 */
public class LLMTransferRequestBizParams implements Serializable {
    /**
     * Fixed serial version, so serialized instances stay readable while the field set is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;
    /** Service number of the model to relay to. */
    private String llm;
    /** Request body forwarded to the model. */
    private JSONObject llmParam;

    /**
     * Both fields start null.
     */
    public LLMTransferRequestBizParams() {
    }

    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
    }

    public JSONObject getLlmParam() {
        return llmParam;
    }

    public void setLlmParam(JSONObject llmParam) {
        this.llmParam = llmParam;
    }
}
