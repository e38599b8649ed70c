/*
 * Turns GaiErrorCode entries into ErrorCode values and throws them as KDBizException. The build
 * methods return a code, the throw methods never return normally, and checkCondition is a guard
 * built on them. Messages are filled in two ways. buildExtMsgErr fills the message itself through
 * formatMsg. throwFormatGaiException leaves the placeholders in the ErrorCode and passes args to
 * KDBizException.
 */
package kd.ai.gai.core.code;

import java.util.IllegalFormatException;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Builds platform error codes from GaiErrorCode entries and throws them as KDBizException.
 */
public final class GaiExceptionUtil {

    private GaiExceptionUtil() {
    }

    /**
     * The code and message of the entry as they are; a %s in the message stays unfilled.
     */
    public static ErrorCode buildErr(GaiErrorCode gaiErrorCode) {
        return new ErrorCode(gaiErrorCode.getCode(), gaiErrorCode.getMsg());
    }

    /**
     * The entry's code with extMsg put into the message: in place of its %s placeholder, or
     * appended when the message has none (for example "...参数有误，请检查。" + extMsg).
     */
    public static ErrorCode buildExtMsgErr(GaiErrorCode gaiErrorCode, String extMsg) {
        return new ErrorCode(gaiErrorCode.getCode(), formatMsg(gaiErrorCode.getMsg(), extMsg));
    }

    /**
     * An error code of the vision (CVP) service: its numeric code and its description.
     */
    public static ErrorCode buildCvpErr(int errCode, String description) {
        return new ErrorCode(String.valueOf(errCode), description);
    }

    /**
     * Always throws, so a caller cannot continue past this call.
     */
    public static void throwGaiException(GaiErrorCode gaiErrorCode) {
        throw new KDBizException(buildErr(gaiErrorCode));
    }

    public static void throwGaiException(GaiErrorCode gaiErrorCode, String extMsg) {
        throw new KDBizException(buildExtMsgErr(gaiErrorCode, extMsg));
    }

    /**
     * Throws the entry with its %s placeholders filled by args, in order.
     */
    public static void throwFormatGaiException(GaiErrorCode gaiErrorCode, Object... args) {
        // The ErrorCode keeps its raw %s text. Filling the placeholders with args is left to
        // KDBizException.
        throw new KDBizException(buildErr(gaiErrorCode), args);
    }

    /**
     * As throwFormatGaiException(GaiErrorCode, Object...), with cause as the exception's cause.
     */
    public static void throwFormatGaiException(Throwable cause, GaiErrorCode gaiErrorCode, Object... args) {
        throw new KDBizException(cause, buildErr(gaiErrorCode), args);
    }

    /**
     * Throws the entry when the condition does not hold.
     */
    public static void checkCondition(boolean condition, GaiErrorCode gaiErrorCode) {
        if (!condition) {
            // Uses the entry's message as it stands, without extra text.
            throwGaiException(gaiErrorCode);
        }
    }

    /**
     * A null msg yields extMsg, and a null extMsg yields msg unchanged, placeholders included. For
     * example, "Param %s wrong" with "x" becomes "Param x wrong".
     */
    private static String formatMsg(String msg, String extMsg) {
        if (msg == null) {
            return extMsg;
        }
        if (extMsg == null) {
            return msg;
        }
        if (msg.contains("%s")) {
            try {
                // String.format throws IllegalFormatException when the message has other %
                // sequences, or has two %s for the single argument. In that case every %s is
                // replaced literally, so "%s and %s" with "x" becomes "x and x".
                return String.format(msg, extMsg);
            } catch (IllegalFormatException e) {
                return msg.replace("%s", extMsg);
            }
        }
        // The text is appended with no separator.
        return msg + extMsg;
    }
}
