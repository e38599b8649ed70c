/*
 * Callback message that adds a string-keyed runtime document map to what ActionCallbackMessage
 * holds.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.engine.ActionCallbackMessage;

public class ForwardMessage extends ActionCallbackMessage {

    Map<String, Object> runtimeDoc;

    public Map<String, Object> getRuntimeDoc() {
        return runtimeDoc;
    }

    public void setRuntimeDoc(Map<String, Object> runtimeDoc) {
        this.runtimeDoc = runtimeDoc;
    }
}
