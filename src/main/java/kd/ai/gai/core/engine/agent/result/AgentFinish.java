/*
 * Holds the final output text of an agent result together with the log kept by the parent result
 * type; both are set at construction and the output can be replaced later.
 */
package kd.ai.gai.core.engine.agent.result;

import kd.ai.gai.core.engine.agent.AgentResult;

public class AgentFinish extends AgentResult {

    private String output;

    public AgentFinish(String output, String log) {
        this.output = output;
        this.setLog(log);
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }
}
