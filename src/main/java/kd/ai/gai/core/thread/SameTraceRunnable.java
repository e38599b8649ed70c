/*
 * Carries a caller's traceId onto the thread that runs the wrapped task. The traceId is copied
 * when the wrapper is built, on the calling thread. In run, it is set on the worker's current
 * RequestContext, which is then bound, before the task runs. A null context or an empty traceId
 * leaves the worker's context unchanged.
 */
package kd.ai.gai.core.thread;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.dataentity.utils.StringUtils;

public class SameTraceRunnable implements Runnable {

    private String traceId;

    private final Runnable r;

    public SameTraceRunnable(Runnable r, RequestContext rc) {
        if (rc != null) {
            traceId = rc.getTraceId();
        }
        this.r = r;
    }

    @Override
    public void run() {
        if (StringUtils.isNotEmpty(traceId)) {
            RequestContext rc = RequestContext.get();
            rc.setTraceId(traceId);
            RequestContextThreadBinder.bind(rc);
        }
        r.run();
    }
}
