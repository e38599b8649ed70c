/*
 * Bean for starting one process: its id, named input values as text and the user's raw input.
 * Fields hold what the setters received, with 0 or null when unset.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.engine.Message;

/**
 * Starts process processId with the given inputs and user input.
 */
public class StartFlowMessage extends Message {

    private static final long serialVersionUID = -8770349913524716735L;

    private long processId;
    /**
     * Shared with the caller, since the setter keeps the given map.
     */
    private Map<String, String> inParams;
    private String userInput;

    public long getProcessId() {
        return processId;
    }

    public void setProcessId(long processId) {
        this.processId = processId;
    }

    public Map<String, String> getInParams() {
        return inParams;
    }

    public void setInParams(Map<String, String> inParams) {
        this.inParams = inParams;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }
}
