/*
 * getId() gives the lower-case table name to put into SQL text; the constant name is the same in
 * upper case.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * Physical table names used in SQL.
 */
public enum GaiTableEnum {
    T_GAI_RUN_STEP_ENTRY("t_gai_run_step_entry");

    private final String id;

    GaiTableEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
