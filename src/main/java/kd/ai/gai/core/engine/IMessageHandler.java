/*
 * Contract for the synchronous half of a step: it turns one message, within its session context,
 * into a Result.
 */
package kd.ai.gai.core.engine;

/**
 * Handles one message type. HandlerFactory creates a new instance for every message.
 */
public interface IMessageHandler<T extends Message> {

    Result process(Context context, T message);
}
