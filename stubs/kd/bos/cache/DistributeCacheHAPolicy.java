// Stand-in of the host platform API (kd.bos): high-availability options of a distributed cache (no effect in the in-JVM stand-in).
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    private final boolean failover;
    private final boolean replicate;

    public DistributeCacheHAPolicy(boolean failover, boolean replicate) {
        this.failover = failover;
        this.replicate = replicate;
    }

    public boolean isFailover() { return failover; }
    public boolean isReplicate() { return replicate; }
}
