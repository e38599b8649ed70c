/*
 * Read-only view of a declared variable: its name and initial value.
 */
package kd.ai.gai.flow.flow.core;

/** A declared flow variable. */
public interface Variable {

    String getName();

    Object getInitValue();
}
