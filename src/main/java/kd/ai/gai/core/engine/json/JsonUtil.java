/*
 * Converts flows, actions and messages to and from JSON through one shared Gson instance that is
 * built on first use. That instance writes nulls, parses leniently, skips HTML escaping and has
 * custom adapters for dates, Action, LLMParsedMessage and ParamDefinition. Flows additionally
 * travel as Base64 of their UTF-8 JSON, and the typed toJson helpers fix the declared type so the
 * matching adapter applies.
 */
package kd.ai.gai.core.engine.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.bind.DateTypeAdapter;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Date;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.message.EmbeddingMessage;
import kd.ai.gai.core.engine.message.StructuredEmbeddingMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinitionTypeAdapter;

public class JsonUtil {

    private JsonUtil() {

    }

    /**
     * Lazily initialized Gson instance with custom type adapters.
     */
    private static Gson gson = null;
    /**
     * Synchronized so that concurrent first calls build only one instance; every later call
     * returns the cached instance under the same lock.
     */
    private static synchronized Gson getGson() {
        if (gson != null)
            return gson;

        final GsonBuilder builder = new GsonBuilder();
        // Null fields are written as explicit nulls, and NaN or Infinity values are written
        // instead of causing an error.
        builder.serializeNulls();
        builder.serializeSpecialFloatingPointValues();
        builder.disableHtmlEscaping(); // 防止<>等符号被转义
        builder.setLenient(); // 序列化/反序列化时允许非标准的json
        builder.registerTypeHierarchyAdapter(Date.class, new DateTypeAdapter());
        builder.registerTypeHierarchyAdapter(Timestamp.class, new DateTypeAdapter());
        // registerTypeAdapter matches only the exact type, so a subclass reaches these adapters
        // only when the declared type handed to Gson is the base type.
        builder.registerTypeAdapter(Action.class, new ActionTypeAdapter());
        builder.registerTypeAdapter(LLMParsedMessage.class, new LLMParsedMessageTypeAdapter());
        builder.registerTypeAdapter(ParamDefinition.class, new ParamDefinitionTypeAdapter());

        gson = builder.create();
        return gson;
    }

    /**
     * Uses the standard Base64 alphabet. fromBase64String reverses both steps, and its decoder
     * throws IllegalArgumentException on input that is not valid Base64.
     */
    public static String toBase64String(Flow flow) {
        String jsonStr = getGson().toJson(flow);
        return Base64.getEncoder().encodeToString(jsonStr.getBytes(StandardCharsets.UTF_8));
    }

    public static Flow fromBase64String(String base64Str) {
        String jsonStr = new String(Base64.getDecoder().decode(base64Str), StandardCharsets.UTF_8);
        return getGson().fromJson(jsonStr, Flow.class);
    }


    public static String toJson(Object obj) {
        return getGson().toJson(obj);
    }

    /**
     * Passing the type explicitly makes Gson use the adapter registered for LLMParsedMessage even
     * for a runtime subclass, whereas toJson(Object) goes by the runtime class.
     */
    public static String messageToJson(LLMParsedMessage message) {
        return getGson().toJsonTree(message, LLMParsedMessage.class).toString();
    }


    public static String messageToJson(EmbeddingMessage message) {
        return getGson().toJsonTree(message, EmbeddingMessage.class).toString();
    }

    public static String messageToJson(StructuredEmbeddingMessage message) {
        return getGson().toJsonTree(message, StructuredEmbeddingMessage.class).toString();
    }

    public static String actionToJson(Action action) {
        return getGson().toJsonTree(action, Action.class).toString();
    }

    public static <T> T fromJson(String jsonStr, Class<T> classOfT) {
        return getGson().fromJson(jsonStr, classOfT);
    }
}
