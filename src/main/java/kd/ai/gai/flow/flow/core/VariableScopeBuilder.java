package kd.ai.gai.flow.flow.core;

import kd.ai.gai.flow.dt.DataType;

/** Something variables can be declared on: the flow, a node or a group. */
public interface VariableScopeBuilder {

    /** Declares a variable; lookups find it by id or by name. */
    VariableBuilder variable(String id, String name, String title, DataType type);
}
