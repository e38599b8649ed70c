/*
 * Declares the fields, constructor and name lookup of a preset agent, but no constants.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * Preset agents with their own avatar. No preset agent is defined here, so every name falls back
 * to the common avatar.
 */
public enum SystemAgentEnum {
    ;

    private final String agentName;
    private final String picture;

    /**
     * Never called while the enum has no constants.
     */
    SystemAgentEnum(String agentName, String picture) {
        this.agentName = agentName;
        this.picture = picture;
    }

    public String getAgentName() {
        return agentName;
    }

    public String getPicture() {
        return picture;
    }

    /**
     * The preset agent with the given name, or null.
     */
    public static SystemAgentEnum fromAgentName(String agentName) {
        // values() is empty, so the loop never runs and fromAgentName always returns null, for any
        // name including null.
        for (SystemAgentEnum agent : values()) {
            if (agent.agentName.equals(agentName)) {
                return agent;
            }
        }
        return null;
    }
}
