/*
 * Adds no fields to Message; the class alone identifies the undo request.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;

/**
 * Asks to undo a step (UndoHandler).
 */
public class UndoMessage extends Message {

    private static final long serialVersionUID = 1530262197785540317L;
}
