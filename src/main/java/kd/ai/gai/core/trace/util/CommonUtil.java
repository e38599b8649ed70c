/*
 * Turns a throwable into the text printStackTrace would write, by printing it into an in-memory
 * writer.
 */
package kd.ai.gai.core.trace.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 日志用的通用方法
 */
public class CommonUtil {

    private CommonUtil() {
    }

    /**
     * 异常的完整堆栈文本（含 cause 链）；null 得 ""
     */
    public static String getStackTrace(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        // The print writer is closed before toString reads the collected text.
        try (PrintWriter printWriter = new PrintWriter(writer)) {
            throwable.printStackTrace(printWriter);
        }
        return writer.toString();
    }
}
