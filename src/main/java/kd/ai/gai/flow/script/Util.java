/*
 * Turns a Rhino failure or any other throwable into one text: a headline from the exception, the
 * script line and script stack for Rhino exceptions, then one caused-by line per nested cause.
 */
package kd.ai.gai.flow.script;

import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.WrappedException;

public final class Util {
    private Util() {
    }

    /**
     * One readable text for a script failure: the message with the script line, the script stack,
     * then the chain of causes.
     */
    public static String formatException(Throwable ex) {
        if (ex == null) {
            // Null gives an empty text rather than an exception.
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Throwable cause = ex;
        if (ex instanceof WrappedException) {
            // For a Java exception thrown inside a script call, the headline names that exception,
            // and the cause chain starts from it instead of from the wrapper.
            cause = ((WrappedException) ex).getWrappedException();
            sb.append(cause.getClass().getName()).append(": ").append(cause.getMessage());
            appendLine(sb, (RhinoException) ex);
        } else if (ex instanceof RhinoException) {
            sb.append(((RhinoException) ex).details());
            appendLine(sb, (RhinoException) ex);
        } else {
            sb.append(ex.getClass().getName()).append(": ").append(ex.getMessage());
        }
        // The c != cause check stops at an exception that is its own cause; e.g. A caused by B
        // caused by C adds lines for B and C.
        for (Throwable c = cause.getCause(); c != null && c != cause; cause = c, c = c.getCause()) {
            sb.append("\ncaused by ").append(c.getClass().getName()).append(": ").append(c.getMessage());
        }
        return sb.toString();
    }

    private static void appendLine(StringBuilder sb, RhinoException ex) {
        // Rhino reports no positive line number when the line is unknown, and then the line note
        // is left out.
        if (ex.lineNumber() > 0) {
            sb.append(" (line ").append(ex.lineNumber()).append(')');
        }
        String stack = ex.getScriptStackTrace();
        if (stack != null && !stack.trim().isEmpty()) {
            sb.append('\n').append(stack.trim());
        }
    }
}
