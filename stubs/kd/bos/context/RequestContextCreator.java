// Stand-in of the host platform API (kd.bos): copies the current request context for another thread and binds it there.
package kd.bos.context;

public class RequestContextCreator {
    /** A copy of the current thread's context, to be bound in a worker. */
    public static RequestContext createForThreadPool() {
        return RequestContext.get().copy();
    }

    public static void restoreForThreadPool(RequestContext rc) {
        RequestContext.bind(rc);
    }

    /** Binds the context to this thread, as when a queued message is consumed. */
    public static void restoreForMQ(RequestContext rc) {
        RequestContext.bind(rc);
    }
}
