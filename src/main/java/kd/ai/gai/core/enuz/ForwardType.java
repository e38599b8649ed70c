/*
 * Has a single constant, so name() always yields "javaAction".
 */
package kd.ai.gai.core.enuz;

/**
 * How the front end handles a forward action; the constant name is sent as the type.
 */
public enum ForwardType {
    javaAction;
}
