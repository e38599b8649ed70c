// Stand-in of the host platform API (kd.bos): resource strings; the stand-in has one language, so the given text is the string.
package kd.bos.dataentity.resource;

public class ResManager {
    /** The text, with its %s (or {0}) placeholders filled by args; unchanged without args. */
    public static String loadKDString(String text, String resId, String app, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            if (text.contains("{0}")) {
                return java.text.MessageFormat.format(text.replace("'", "''"), args);
            }
            return String.format(text, args);
        } catch (RuntimeException e) {
            return text;
        }
    }
}
