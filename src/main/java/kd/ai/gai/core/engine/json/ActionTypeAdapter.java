/*
 * Maps a stored node's "type" code to its concrete Action class and lets Gson fill or write the
 * fields. deserialize reads the code, actionClassOf resolves and checks the class, and the context
 * does the rest. Any failure of that lookup reaches the caller as a JsonParseException with the
 * cause attached.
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

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.enuz.ProcessNodeType;

/**
 * Gson adapter for the abstract flow node type Action. A stored node keeps its node type in the
 * "type" field as the numeric ProcessNodeType code ("2" for an LLM node, "14" for a code node),
 * and ProcessNodeType names the Action class of each code. Registered for Action.class only, so
 * the concrete classes are read and written by Gson's own reflective adapters.
 */
public class ActionTypeAdapter implements JsonSerializer<Action>, JsonDeserializer<Action> {

    private static final String TYPE = "type";

    @Override
    public JsonElement serialize(Action src, Type typeOfSrc, JsonSerializationContext context) {
        // Written as its runtime class, so the fields of the subclass are kept.
        return context.serialize(src, src.getClass());
    }

    @Override
    public Action deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A JSON null yields a null node instead of an error.
        if (json == null || json.isJsonNull()) {
            return null;
        }
        // An array or primitive fails here with Gson's IllegalStateException rather than a
        // JsonParseException.
        JsonObject obj = json.getAsJsonObject();
        JsonElement typeElement = obj.get(TYPE);
        if (typeElement == null || typeElement.isJsonNull()) {
            // The node's "id" element goes into the message as it is, and prints as null when it
            // is absent too.
            throw new JsonParseException("Missing 'type' field in flow node JSON: " + obj.get("id"));
        }
        // getAsString accepts the code as a JSON number or a string, so "type": 14 and "type":
        // "14" both reach actionClassOf as "14".
        Class<? extends Action> actionClass = actionClassOf(typeElement.getAsString());
        return context.deserialize(obj, actionClass);
    }

    private static Class<? extends Action> actionClassOf(String type) {
        ProcessNodeType nodeType;
        try {
            // trim lets a padded code such as " 14 " through; a code such as "abc" fails in
            // parseInt and is caught below.
            nodeType = ProcessNodeType.valueOf(Integer.parseInt(type.trim()));
        } catch (RuntimeException e) {
            throw new JsonParseException("Unknown flow node type: " + type, e);
        }
        Class<?> clazz;
        try {
            // The class is loaded without running its static initializers, using the class loader
            // that loaded Action.
            clazz = Class.forName(nodeType.getActionClassName(), false, Action.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new JsonParseException("No class for flow node type " + nodeType, e);
        }
        if (!Action.class.isAssignableFrom(clazz)) {
            // ProcessNodeType.Condition names Transfer, which is a connection, not a node.
            throw new JsonParseException("Flow node type " + nodeType + " is not a node: " + clazz.getName());
        }
        // Cannot fail here, since the check above has passed.
        return clazz.asSubclass(Action.class);
    }
}
