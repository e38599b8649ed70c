// Stand-in of the host platform API (kd.bos): host settings, read from the classpath resource host.properties (a JVM system property of the same name wins).
package kd.bos.session;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.function.IntUnaryOperator;

public class SystemPropertyUtils {
    private static volatile Properties settings;

    /** The one place that reads the stand-in host's settings (used by the other kd.bos stand-ins). */
    public static String getProperty(String key, String defaultValue) {
        String v = System.getProperty(key);
        if (v == null) {
            v = settings().getProperty(key);
        }
        return v == null || v.trim().isEmpty() ? defaultValue : v.trim();
    }

    /** A tenant-specific key "key.tenant" wins over the plain key; null when neither is set. */
    public static String getProptyByTenant(String key, String tenantId) {
        String v = tenantId == null ? null : getProperty(key + "." + tenantId, null);
        return v != null ? v : getProperty(key, null);
    }

    public static int getInteger(String tenantId, String key, int defaultValue) {
        String v = getProptyByTenant(key, tenantId);
        if (v == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static Properties settings() {
        Properties p = settings;
        if (p == null) {
            synchronized (SystemPropertyUtils.class) {
                if (settings == null) {
                    Properties loaded = new Properties();
                    try (InputStream in = SystemPropertyUtils.class.getClassLoader().getResourceAsStream("host.properties")) {
                        if (in != null) {
                            loaded.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                        }
                    } catch (Exception e) {
                        System.err.println("host.properties could not be read: " + e);
                    }
                    // the host's start: the outside servers that stand-ins play are started from the settings (stubs/standin)
                    standin.es.EsStandIn.startFromSettings(loaded);
                    standin.milvus.MilvusStandIn.startFromSettings(loaded);
                    startOnPort(loaded, standin.cloudknowledge.CloudKnowledgeStandIn.PORT_SETTING, standin.cloudknowledge.CloudKnowledgeStandIn::start);
                    startOnPort(loaded, standin.yidun.YiDunStandIn.PORT_SETTING, standin.yidun.YiDunStandIn::start);
                    settings = loaded;
                }
                p = settings;
            }
        }
        return p;
    }

    /** Starts a stand-in on the port its setting names (a JVM system property wins); an empty setting starts none. */
    private static void startOnPort(Properties settings, String setting, IntUnaryOperator start) {
        String port = System.getProperty(setting, settings.getProperty(setting));
        if (port == null || port.trim().isEmpty()) {
            return;
        }
        try {
            start.applyAsInt(Integer.parseInt(port.trim()));
        } catch (RuntimeException e) {
            System.err.println("stand-in not started (" + setting + "=" + port + "): " + e);
        }
    }
}
