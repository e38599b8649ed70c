/*
 * Gathers the failures of several async branches into one unchecked exception whose message counts
 * them and quotes the first.
 */
package kd.ai.gai.flow.flow.core;

import java.util.List;

/**
 * Thrown when branches of an async block failed; getSuppressed() holds each branch's exception.
 */
public class AsyncThreadsFailedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AsyncThreadsFailedException(List<Throwable> causes) {
        // causes must hold at least one entry, as the message quotes element 0.
        super(causes.size() + " async branch(es) failed: " + causes.get(0));
        causes.forEach(this::addSuppressed);
    }
}
