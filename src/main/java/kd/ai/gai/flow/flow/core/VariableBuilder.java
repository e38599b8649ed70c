/*
 * Configures a declared variable's initial value and free-form attributes; calls chain.
 */
package kd.ai.gai.flow.flow.core;

public interface VariableBuilder {

    /** Value the variable holds when its scope starts (narrowed to its type). */
    VariableBuilder setInitValue(Object value);

    VariableBuilder setAttribute(String name, Object value);
}
