/*
 * Adds no fields; its class alone marks the answer as a confirmation.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.ActionCallbackMessage;

/**
 * The user's answer to a ConfirmMessage.
 */
public class ConfirmCallbackMessage extends ActionCallbackMessage {

    private static final long serialVersionUID = -6093319541128400212L;
}
