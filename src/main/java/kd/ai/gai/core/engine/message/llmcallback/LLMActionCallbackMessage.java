/*
 * Turns a parsed model reply into flow output for an action step, and adds the page id, global
 * session id and a card-merge flag. getFlowOutput chooses its source by whether the inherited
 * structured JSON map has any entries: a non-empty map is returned as it is, otherwise three fixed
 * keys are filled from the reply text, the reasoning text and the citations.
 */
package kd.ai.gai.core.engine.message.llmcallback;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class LLMActionCallbackMessage extends LLMParsedMessage implements IFlowActionCallBackMessage {

    private String pageId;
    private String globalSessionId;

    private boolean mergeLastMessageCard;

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

    public boolean isMergeLastMessageCard() {
        return mergeLastMessageCard;
    }

    public void setMergeLastMessageCard(boolean mergeLastMessageCard) {
        this.mergeLastMessageCard = mergeLastMessageCard;
    }

    @Override
    public Map<String, ?> getFlowOutput() {
        Map<String, String> data = new HashMap<>();
        // A non-empty jsonValue wins and is returned as the same map object. Null or empty falls
        // through to the fixed keys. For example, jsonValue {} with llmValue "Hi" gives
        // prompt_output "Hi", plus reasoning_output and reference_output.
        if (getJsonValue() != null && !getJsonValue().isEmpty()) {
            data = getJsonValue();
        } else {
            data.put("prompt_output", getLlmValue());
            data.put("reasoning_output", getLlmThink());
            // Citations are stored as one fastjson JSON string, because the output map holds only
            // string values.
            data.put("reference_output", JSONObject.toJSONString(getCitationInfos()));
        }

        return data;
    }
}
