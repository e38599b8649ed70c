/*
 * Lists the task-process import modes, each tied to a fixed lowercase id string that getId
 * returns; there is no lookup from an id back to a constant.
 */
package kd.ai.gai.core.enuz.process;

/**
 * How task processes are imported; the id is compared ignoring case.
 */
public enum ImportTypeEnum {
    /** Existing data is kept. */
    INCREMENT("increment");

    private final String id;

    ImportTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
