/*
 * Adds no fields; its class alone tells the receiver that an undo has finished.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.ActionCallbackMessage;

/**
 * Reports the end of an undo.
 */
public class UndoCallbackMessage extends ActionCallbackMessage {

    private static final long serialVersionUID = -4729436150951166902L;
}
