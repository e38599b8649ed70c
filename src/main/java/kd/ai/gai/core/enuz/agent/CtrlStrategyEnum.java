/*
 * The single constant keeps its code as the string "5", not a number, so it is written as text.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * Base-data control strategy written to a chat session.
 */
public enum CtrlStrategyEnum {
    /** Shared by all organizations (the platform's global-share strategy, 5). */
    ALL("5");

    private final String id;

    CtrlStrategyEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
