/*
 * One lower-case id per status. Stored values match getId(), while name() gives the upper-case
 * constant, such as "IN_PROGRESS" for "in_progress".
 */
package kd.ai.gai.core.enuz.agent;

/**
 * Status of a run, run step or message; the id is stored in runstatus, stepstatus and msgstatus.
 */
public enum RunStepStatusEnum {
    IN_PROGRESS("in_progress"),
    COMPLETED("completed"),
    CANCELLED("cancelled"),
    FAILED("failed"),
    EXPIRED("expired");

    private final String id;

    RunStepStatusEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
