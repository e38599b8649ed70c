package kd.ai.gai.flow.dt;

/**
 * Type of a flow variable. The runtime narrows every value it stores, and converts values with
 * forJson when it writes a running flow out (FlowRuntime.toJson) and back with narrow on restore.
 */
public interface DataType {

    /** Converts an outside value into the value held by the variable. */
    Object narrow(Object outerValue);

    /** Form of the held value for storage. */
    Object forSave(Object innerValue);

    /** Form of the held value that JSON can carry. */
    Object forJson(Object innerValue);
}
