/*
 * Checks that GaiErrorCode values become host ErrorCodes. buildExtMsgErr puts the extra text into
 * the message. throwFormatGaiException throws a KDBizException carrying the code, the formatted
 * message and the cause. checkCondition throws only when its condition is false.
 */
package kd.ai.gai.core.code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/** The project's error codes become host ErrorCodes with their messages filled. */
class GaiExceptionUtilTest {

    @Test
    void extMsgFillsThePlaceholderOrIsAppended() {
        ErrorCode filled = GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_EMBEDDING_ASYN_ERR, "timeout");
        assertEquals("ai.gai.10021", filled.getCode());
        // "timeout" lands before the closing "。", so REPO_EMBEDDING_ASYN_ERR's message has a
        // placeholder at that point.
        assertEquals("【知识库】Embedding异步调用异常,timeout。", filled.getMessage());
        // ATT_FILE_ERR's message gets the text appended as given; the space comes from the
        // argument itself.
        assertEquals(GaiErrorCode.ATT_FILE_ERR.getMsg() + " disk",
                GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.ATT_FILE_ERR, " disk").getMessage());
        assertEquals(new ErrorCode("0", "other text"), GaiExceptionUtil.buildErr(GaiErrorCode.OK));
    }

    @Test
    void thrownExceptionsCarryTheCodeTheFormattedMessageAndTheCause() {
        IllegalStateException cause = new IllegalStateException("down");
        KDBizException e = assertThrows(KDBizException.class, () ->
                GaiExceptionUtil.throwFormatGaiException(cause, GaiErrorCode.REPO_EMBEDDING_ASYN_ERR, "no answer"));
        assertEquals("ai.gai.10021", e.getErrorCode().getCode());
        assertEquals("【知识库】Embedding异步调用异常,no answer。", e.getMessage());
        // The cause is kept as the same object, not wrapped or copied.
        assertSame(cause, e.getCause());
        KDBizException unmet = assertThrows(KDBizException.class, () ->
                GaiExceptionUtil.checkCondition(false, GaiErrorCode.ATT_FILE_ERR));
        assertEquals(GaiErrorCode.ATT_FILE_ERR.getCode(), unmet.getErrorCode().getCode());
        // With a true condition the call returns normally; if it threw, the test would fail.
        GaiExceptionUtil.checkCondition(true, GaiErrorCode.ATT_FILE_ERR);
    }
}
