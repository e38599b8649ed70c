/*
 * Receives the model gateway's asynchronous callbacks and converts each loosely typed message map
 * into the engine's own types before dispatching. Chat answers become an LLMSplitMessage for
 * HandlerFactory.callback. Embedding replies become a Result2User for EmbeddingHandler or
 * StructuredEmbeddingHandler. The static helpers accept absent keys and values given either as
 * numbers or as text.
 */
package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.handler.EmbeddingHandler;
import kd.ai.gai.core.engine.handler.StructuredEmbeddingHandler;
import kd.ai.gai.core.engine.message.llmcallback.LLMSplitMessage;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The service the model gateway (ai/aicc) calls back with the answers of asynchronous calls
 * (cloud "ai", app "gai", named in the notify_ms_* entries of each asyncService call). Each call
 * carries one message: {id: task id, status ("running", "success", "stopped", "failed"),
 * result: raw reply lines (one stream chunk, or the whole reply), errCode ("0" = OK), errMsg,
 * stream, streamSeqNO (from 0)}.
 */
public class GaiCallBackService {
    private static final Log logger = LogFactory.getLog(GaiCallBackService.class);

    private static final String KEY_ID = "id";
    private static final String KEY_STATUS = "status";
    private static final String KEY_RESULT = "result";
    private static final String KEY_ERR_CODE = "errCode";
    private static final String KEY_ERR_MSG = "errMsg";
    private static final String KEY_STREAM = "stream";
    private static final String KEY_STREAM_SEQ_NO = "streamSeqNO";

    /**
     * A chat answer (packet): checked, de-masked and split by MessageSplitHandler, then handed to
     * LLMHandler.callback.
     */
    public void llmNotify(Map<String, Object> message) {
        LLMSplitMessage msg = new LLMSplitMessage();
        msg.setId(toLong(message.get(KEY_ID)));
        msg.setStatus(toText(message.get(KEY_STATUS)));
        msg.setResult(lines(message.get(KEY_RESULT)));
        msg.setErrCode(toText(message.get(KEY_ERR_CODE)));
        msg.setErrMsg(toText(message.get(KEY_ERR_MSG)));
        // A missing stream key becomes the text "null", which parses as false, so the message
        // counts as non-streaming.
        msg.setStream(Boolean.parseBoolean(String.valueOf(message.get(KEY_STREAM))));
        // The sequence number is read as a long and narrowed to int. A missing one gives 0, the
        // same as the first chunk.
        msg.setStreamSeqNO((int) toLong(message.get(KEY_STREAM_SEQ_NO)));
        logger.info("llmNotify task {} seq {} status {} code {}", msg.getId(), msg.getStreamSeqNO(), msg.getStatus(), msg.getErrCode());
        // The arrival is logged before the hand-off, so it is recorded even if the handler throws.
        HandlerFactory.callback(msg);
    }

    /** The vectors of a file repository's chunks. */
    public void embeddingNotify(Map<String, Object> message) {
        Result2User result = toResult(message);
        logger.info("embeddingNotify task {} code {}", result.getTaskId(), result.getCode());
        EmbeddingHandler.callback(result);
    }

    /** The vectors of a structured repository's field contents. */
    public void embeddingStructuredNotify(Map<String, Object> message) {
        Result2User result = toResult(message);
        logger.info("embeddingStructuredNotify task {} code {}", result.getTaskId(), result.getCode());
        StructuredEmbeddingHandler.callback(result);
    }

    /** The whole reply (its lines joined) as the content of a Result2User, as the sync call gives it. */
    private static Result2User toResult(Map<String, Object> message) {
        StringBuilder content = new StringBuilder();
        // Lines are joined with no separator, so a result of ["ab", "cd"] yields the content
        // "abcd". A missing result gives an empty string.
        for (String line : lines(message.get(KEY_RESULT))) {
            content.append(line);
        }
        // The task id is passed as text, and a missing id becomes "0".
        return new Result2User(toText(message.get(KEY_ERR_CODE)), toText(message.get(KEY_ERR_MSG)),
                String.valueOf(toLong(message.get(KEY_ID))), content.toString());
    }

    private static List<String> lines(Object value) {
        List<String> lines = new ArrayList<>();
        // A list result gives one string per element, with null elements kept as empty strings so
        // positions are preserved. Any other non-null value becomes a single line.
        if (value instanceof Iterable) {
            for (Object line : (Iterable<?>) value) {
                lines.add(line == null ? "" : String.valueOf(line));
            }
        } else if (value != null) {
            lines.add(String.valueOf(value));
        }
        return lines;
    }

    private static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Text is trimmed before parsing, so " 42 " gives 42. Text that is not a whole number
        // throws NumberFormatException out of the notify method.
        return value == null ? 0L : Long.parseLong(String.valueOf(value).trim());
    }

    private static String toText(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
