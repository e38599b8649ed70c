/*
 * Stored values must be compared with getId(), which is lower case, not with name(): "react"
 * versus "REACT".
 */
package kd.ai.gai.core.enuz.agent;

/**
 * Role mode of an agent; the id is the stored rolemode, as Planner.getInstance reads it.
 */
public enum RoleModeEnum {
    REACT("react"),
    FUNCTIONCALL("functioncall");

    private final String id;

    RoleModeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
