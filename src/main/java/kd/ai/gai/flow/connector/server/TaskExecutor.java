/*
 * Hands a task from an async block to whatever thread or pool the implementation chooses to run it
 * on.
 */
package kd.ai.gai.flow.connector.server;

/**
 * Runs the branches of asynchronous blocks (see NodeBuilder.asyncBegin). A null executor makes
 * the runtime run a branch in the calling thread.
 */
public interface TaskExecutor {

    void execute(Runnable task);
}
