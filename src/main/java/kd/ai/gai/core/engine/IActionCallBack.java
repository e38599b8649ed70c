/*
 * Contract for the resuming half of an asynchronous step, typed to the callback message it
 * accepts.
 */
package kd.ai.gai.core.engine;

/**
 * Receives the callback message of an asynchronous step. HandlerFactory creates a new instance
 * for every callback.
 */
public interface IActionCallBack<T extends ActionCallbackMessage> {

    void callback(T message);
}
