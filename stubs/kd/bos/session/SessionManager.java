// Stand-in of the host platform API (kd.bos): web session facts (CSRF tokens per session, kept in JVM memory).
package kd.bos.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {
    private static final Map<String, String> CSRF_TOKENS = new ConcurrentHashMap<>();

    /** The CSRF token of the session (one random token per session id). */
    public static String getCSRFTokenValue(String globalSessionId) {
        return CSRF_TOKENS.computeIfAbsent(String.valueOf(globalSessionId), k -> UUID.randomUUID().toString().replace("-", ""));
    }
}
