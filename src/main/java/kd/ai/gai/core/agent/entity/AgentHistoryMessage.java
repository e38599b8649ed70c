/*
 * Holds one conversation turn as three optional texts, read and written through plain getters and
 * setters. The setters do no checks, so keeping one role per turn is up to the caller.
 */
package kd.ai.gai.core.agent.entity;

/**
 * One turn of an agent conversation; at most one of user, assistant and system is set.
 */
public class AgentHistoryMessage {
    private String user;
    private String assistant;
    private String system;

    /**
     * Leaves all three roles null until a setter runs.
     */
    public AgentHistoryMessage() {
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getAssistant() {
        return assistant;
    }

    public void setAssistant(String assistant) {
        this.assistant = assistant;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }
}
