// Stand-in of the host platform API (kd.bos): a logger writing "time LEVEL [thread] name - message" to System.err, filtered by setting log.level.
package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.session.SystemPropertyUtils;

public class Log {
    private static final String[] LEVELS = {"TRACE", "DEBUG", "INFO", "WARN", "ERROR", "OFF"};
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void debug(String msg, Object... args) { log(1, msg, args); }
    public void info(String msg, Object... args) { log(2, msg, args); }
    public void warn(String msg, Object... args) { log(3, msg, args); }
    public void warn(Throwable t) { log(3, String.valueOf(t), t); }
    public void error(String msg, Object... args) { log(4, msg, args); }
    public void error(Throwable t) { log(4, String.valueOf(t), t); }

    public boolean isDebugEnabled() { return enabled(1); }
    public boolean isInfoEnabled() { return enabled(2); }

    private static boolean enabled(int level) {
        String setting = SystemPropertyUtils.getProperty("log.level", "INFO").toUpperCase();
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i].equals(setting)) {
                return level >= i;
            }
        }
        return level >= 2;
    }

    private void log(int level, String msg, Object... args) {
        if (!enabled(level)) {
            return;
        }
        Throwable thrown = args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + LEVELS[level]
                + " [" + Thread.currentThread().getName() + "] " + name + " - " + fill(msg, args);
        synchronized (System.err) {
            System.err.println(line);
            if (thrown != null) {
                thrown.printStackTrace(System.err);
            }
        }
    }

    /** Fills the {} placeholders in order (SLF4J style; "\\{}" stays literal). */
    static String fill(String msg, Object[] args) {
        if (msg == null || args == null || args.length == 0) {
            return msg;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int argi = 0;
        while (argi < args.length) {
            int at = msg.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            if (at > 0 && msg.charAt(at - 1) == '\\') {
                sb.append(msg, from, at - 1).append("{}");
                from = at + 2;
                continue;
            }
            sb.append(msg, from, at).append(str(args[argi++]));
            from = at + 2;
        }
        return sb.append(msg.substring(from)).toString();
    }

    private static String str(Object o) {
        if (o instanceof Object[]) {
            return java.util.Arrays.deepToString((Object[]) o);
        }
        return String.valueOf(o);
    }
}
