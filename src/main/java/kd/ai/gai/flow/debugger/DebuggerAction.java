package kd.ai.gai.flow.debugger;

/**
 * Implemented by node applications that want to know when a debug run (Profile.DEBUG) stops at
 * their node and when it moves on again.
 */
public interface DebuggerAction {

    /** The run was suspended at this node. */
    void onAttachBreakpoint();

    /** The run suspended at this node was resumed. */
    void onDetachBreakpoint();
}
