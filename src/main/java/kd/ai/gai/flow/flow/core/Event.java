/*
 * Lists the node lifecycle events in ascending address order. Each carries a numeric address,
 * spaced by 100, that an execution's label holds while listeners for that event run.
 */
package kd.ai.gai.flow.flow.core;

/**
 * Points in the life of a node execution at which listeners run. While a listener runs,
 * execution.current().getLabel() is the event's address.
 */
public enum Event {
    ON_CREATED(100),
    ON_READY(200),
    ON_SUSPENED(300),
    ON_CHILDREN_FINISHED(400),
    ON_COMPLETED(500),
    ON_TRANSFERRED(600),
    ON_TERMINATED(700);

    private final int address;

    Event(int address) {
        this.address = address;
    }

    public int getAddress() {
        return address;
    }
}
