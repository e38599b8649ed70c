// Stand-in of the product's SSE library type kd.ai.httpsse.core.BlockingIterator (outside this code): a blocking queue read as an iterator, fed by put and ended by finish.
package kd.ai.httpsse.core;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The writer calls put for each element and finish at the end; the reader (the SSE response) iterates.
 * hasNext blocks until an element arrives, the iterator is finished, or timeout milliseconds pass
 * without an element (then the stream ends as if finished). A timeout of 0 or less waits without limit.
 */
public class BlockingIterator<T> implements Iterator<T> {

    /** Marks the end in the queue, so elements put before finish are still read. */
    private static final Object END = new Object();

    private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
    private final int timeout;
    private final AtomicBoolean finished = new AtomicBoolean();
    /** Reader state below is guarded by the iterator's monitor; writers never take it. */
    private boolean ended;
    private Object nextElement;

    public BlockingIterator(int timeout) {
        this.timeout = timeout;
    }

    /** Adds an element for the reader; ignored after finish. A null element is not allowed. */
    public void put(T element) {
        if (element == null) {
            throw new NullPointerException("element");
        }
        if (!finished.get()) {
            queue.offer(element);
        }
    }

    /** Ends the stream once the elements already put are read. Calling it again has no effect. */
    public void finish() {
        if (finished.compareAndSet(false, true)) {
            queue.offer(END);
        }
    }

    @Override
    public synchronized boolean hasNext() {
        if (nextElement != null) {
            return true;
        }
        if (ended) {
            return false;
        }
        Object element;
        try {
            element = timeout > 0 ? queue.poll(timeout, TimeUnit.MILLISECONDS) : queue.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            element = null;
        }
        if (element == null || element == END) {
            ended = true;
            return false;
        }
        nextElement = element;
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        T element = (T) nextElement;
        nextElement = null;
        return element;
    }
}
