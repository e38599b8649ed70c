/*
 * Pairs each place of execution with a stored integer and looks constants up by that integer.
 */
package kd.ai.gai.core.enuz;

/**
 * Where a Java plug-in operation runs; the value is stored as the operation type of a flow node.
 */
public enum OperationType {
    /** Runs on the server. */
    Server(0),
    /** Runs in the front end. */
    Client(1);

    private final int value;

    OperationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The constant with the given value, or null for an unknown value.
     */
    public static OperationType valueOf(int value) {
        // A linear scan over values(): valueOf(1) returns Client, while valueOf(2) matches nothing
        // and yields null, so callers must check for null.
        for (OperationType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
