/*
 * Lists the two parameter modes, PROPERTY and VARIABLE, with no data attached.
 */
package kd.ai.gai.core.flow.param.execution;

public enum ParamMode {

    PROPERTY,

    VARIABLE
}
