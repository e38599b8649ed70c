// Stand-in of the host platform API (kd.bos): creates the System.err loggers.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new Log(cls.getName());
    }
}
