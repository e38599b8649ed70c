/*
 * A common String BlockingIterator base type for SSE streams, so both iterator kinds can be stored
 * in SSEIteratorCache.
 */
package kd.ai.gai.core.sse.iterator;

import kd.ai.httpsse.core.BlockingIterator;

public abstract class AbstractSSEIterator extends BlockingIterator<String> {

    public AbstractSSEIterator(int timeout) {
        super(timeout);
    }
}
