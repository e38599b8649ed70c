/*
 * Abstract base holding the raw model text that both parse outcomes keep; it cannot be created on
 * its own.
 */
package kd.ai.gai.core.engine.agent;

/**
 * What a parser makes of one model answer: an AgentAction (call a tool) or an AgentFinish
 * (final answer). Both keep the raw text they were parsed from as the log.
 */
public abstract class AgentResult {

    /**
     * Null until a parser sets it.
     */
    private String log;

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }
}
