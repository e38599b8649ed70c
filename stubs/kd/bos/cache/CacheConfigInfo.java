// Stand-in of the host platform API (kd.bos): settings of a local memory cache.
package kd.bos.cache;

public class CacheConfigInfo {
    private int maxItemSize = 10000;
    private int timeout;

    public int getMaxItemSize() { return maxItemSize; }
    public void setMaxItemSize(int maxItemSize) { this.maxItemSize = maxItemSize; }
    /** Seconds an item lives after it was put; 0 = no expiry. */
    public int getTimeout() { return timeout; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
}
