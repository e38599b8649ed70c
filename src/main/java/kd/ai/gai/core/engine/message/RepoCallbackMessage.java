/*
 * Adds no fields; its class alone marks the callback as a knowledge base search result.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.ActionCallbackMessage;

/**
 * Callback of a knowledge base search (RepoHandler).
 */
public class RepoCallbackMessage extends ActionCallbackMessage {

    private static final long serialVersionUID = 8801316651190462218L;
}
