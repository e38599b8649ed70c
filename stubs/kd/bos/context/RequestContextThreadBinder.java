// Stand-in of the host platform API (kd.bos): binds a request context to the current thread.
package kd.bos.context;

public class RequestContextThreadBinder {
    public static void bind(RequestContext rc) {
        RequestContext.bind(rc);
    }
}
