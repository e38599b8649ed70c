/*
 * Tags each callback message with its runtime class name and reads it back as that class.
 * serialize writes the subclass fields and then adds "@class". deserialize requires the key, loads
 * the named class, accepts only strict subclasses and hands the object to the context. JSON
 * written without this adapter has no key and is rejected.
 */
package kd.ai.gai.core.engine.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;

/**
 * Gson adapter for the abstract LLMParsedMessage. The callback message of an asynchronous model
 * call is cached as JSON and read back as LLMParsedMessage, and HandlerFactory.callback picks its
 * handler by the exact class, so the JSON records the concrete class beside the fields.
 */
public class LLMParsedMessageTypeAdapter implements JsonSerializer<LLMParsedMessage>, JsonDeserializer<LLMParsedMessage> {

    /**
     * Writer and reader share this key, so changing it makes messages already cached unreadable.
     */
    static final String CLASS_KEY = "@class";

    @Override
    public JsonElement serialize(LLMParsedMessage src, Type typeOfSrc, JsonSerializationContext context) {
        JsonElement tree = context.serialize(src, src.getClass());
        // Example: a PromptTestCallbackMessage is written as its fields plus "@class":
        // "kd.ai.gai.core.engine.message.llmcallback.PromptTestCallbackMessage".
        tree.getAsJsonObject().addProperty(CLASS_KEY, src.getClass().getName());
        return tree;
    }

    @Override
    public LLMParsedMessage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        JsonObject obj = json.getAsJsonObject();
        JsonElement classElement = obj.get(CLASS_KEY);
        if (classElement == null || classElement.isJsonNull()) {
            throw new JsonParseException("Missing '" + CLASS_KEY + "' in callback message JSON");
        }
        String className = classElement.getAsString();
        Class<?> clazz;
        try {
            // Loaded without initialization, so no static code of the named class runs before the
            // subclass check below.
            clazz = Class.forName(className, false, LLMParsedMessage.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new JsonParseException("Unknown callback message class: " + className, e);
        }
        // Only subclasses are accepted, so the cached text cannot name any other class.
        if (!LLMParsedMessage.class.isAssignableFrom(clazz) || clazz == LLMParsedMessage.class) {
            throw new JsonParseException("Not a callback message class: " + className);
        }
        // The "@class" property stays in obj, and Gson's reflective reading skips properties that
        // match no field.
        return context.deserialize(obj, clazz);
    }
}
