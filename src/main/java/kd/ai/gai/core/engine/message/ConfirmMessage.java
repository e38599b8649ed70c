/*
 * Adds no fields to Message, so its type alone identifies the request.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;

/**
 * Asks the user to confirm a step (ConfirmHandler).
 */
public class ConfirmMessage extends Message {

    private static final long serialVersionUID = 7125480915287311590L;
}
