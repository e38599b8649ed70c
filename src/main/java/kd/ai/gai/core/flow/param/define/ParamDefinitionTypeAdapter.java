/*
 * Gson adapter that writes a ParamDefinition with a separate default Gson and reads one back by
 * choosing the concrete subclass from the JSON "type" field. Basic types are split further by the
 * presence of a "messageType" or a "format" field. After Gson binds the fields, any stored
 * "constantList", "constantMap" or "constantValue" is fed back through setConstantValue. Each
 * subclass therefore re-validates and narrows the constant, and the source becomes CONSTANT.
 */
package kd.ai.gai.core.flow.param.define;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.flow.dt.D;

public class ParamDefinitionTypeAdapter implements JsonDeserializer<ParamDefinition>, JsonSerializer<ParamDefinition> {

    @Override
    public JsonElement serialize(ParamDefinition src, Type typeOfSrc, JsonSerializationContext context) {
        // A fresh Gson with no registered adapters serialises the runtime class's fields by
        // reflection, including the "type" field that deserialize relies on.
        return new Gson().toJsonTree(src).getAsJsonObject();
    }

    @Override
    public ParamDefinition deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject obj = json.getAsJsonObject();
        
        // 确定类型
        if (!obj.has("type")) {
            throw new JsonParseException("Missing 'type' field in ParamDefinition JSON");
        }
        
        ParamType paramType;
        try {
            // valueOf needs the exact, case-sensitive enum constant name; an unknown name becomes
            // a JsonParseException.
            paramType = ParamType.valueOf(obj.get("type").getAsString());
        } catch (IllegalArgumentException e) {
            throw new JsonParseException("Invalid ParamType: " + obj.get("type").getAsString(), e);
        }
                
        ParamDefinition paramDefinition;

        
        // 根据不同的ParamType映射到具体的实现类
        switch (paramType) {
            case OBJECT:
                // Gson binds the plain fields to the concrete class here; constants are applied
                // separately afterwards through rebuildConstant.
                paramDefinition = context.deserialize(json, ObjectParamDefinition.class);
                break;
                
            case ARRAY:
                paramDefinition = context.deserialize(json, ArrayParamDefinition.class);
                break;

            case STRING:
            case INTEGER:
            case FLOAT:
            case BOOLEAN:
            case DATE:
                // 检查是否有MessageParamDefinition特有的字段
                if (obj.has("messageType")) {
                    paramDefinition = context.deserialize(json, MessageParamDefinition.class);
                }
                // 检查是否有FormatDateParamDefinition特有的字段
                else if (obj.has("format")) {
                    paramDefinition = context.deserialize(json, FormatDateParamDefinition.class);
                }
                // 默认使用BasicParamDefinition
                else {
                    paramDefinition = context.deserialize(json, BasicParamDefinition.class);
                }
                break;

            default:
                // Any other ParamType constant is rejected.
                throw new JsonParseException("Unsupported ParamType: " + paramType);
        }
        
        // 重建常量值
        rebuildConstant(obj, paramDefinition);
        
        return paramDefinition;
    }
    
    /**
     * 重建参数定义的常量值（包含列表、Map和基本类型值）
     */
    private void rebuildConstant(JsonObject obj, ParamDefinition paramDefinition) {
        // 如果是列表常量，重建列表常量
        if (obj.has("constantList") && !obj.get("constantList").isJsonNull()) {
            // The array goes in as raw JSON text, and the subclass's narrow must parse it from a
            // string.
            JsonElement constElement = obj.get("constantList");
            // 将整个数组直接转成字符串，丢给setConstantValue处理
            Object constantValue = constElement.toString();
            if (constantValue != null) {
                paramDefinition.setConstantValue(constantValue);
            }
        }
        
        // 如果是Map常量，重建Map常量
        if (obj.has("constantMap") && !obj.get("constantMap").isJsonNull()) {
            // For ObjectParamDefinition, this text is parsed only when isJsonObject accepts it;
            // otherwise it goes to the converter path in narrow.
            JsonElement constElement = obj.get("constantMap");
            // 将整个对象直接转成字符串，丢给setConstantValue处理
            Object constantValue = constElement.toString();
            if (constantValue != null) {
                paramDefinition.setConstantValue(constantValue);
            }
        }
        
        // 重建基本类型常量值
        rebuildConstantValue(paramDefinition.getType(), obj, paramDefinition);
    }

    private void rebuildConstantValue(ParamType paramType, JsonObject obj, ParamDefinition paramDefinition) {
        // 如果是基本类型常量，重建常量值
        if (obj.has("constantValue") && !obj.get("constantValue").isJsonNull()) {
            JsonElement constElement = obj.get("constantValue");
            Object constantValue = null;
            
            // 根据参数类型解析常量值
            switch (paramType) {
                case STRING:
                    // A value whose JSON kind does not match the type, such as the string "5" for
                    // INTEGER, leaves constantValue null and that constant is not restored.
                    if (constElement.isJsonPrimitive() && constElement.getAsJsonPrimitive().isString()) {
                        constantValue = constElement.getAsString();
                    }
                    break;
                case INTEGER:
                    if (constElement.isJsonPrimitive() && constElement.getAsJsonPrimitive().isNumber()) {
                        // Integers are restored as Long and floats as Double, whatever width the
                        // subclass uses.
                        constantValue = constElement.getAsLong();
                    }
                    break;
                case FLOAT:
                    if (constElement.isJsonPrimitive() && constElement.getAsJsonPrimitive().isNumber()) {
                        constantValue = constElement.getAsDouble();
                    }
                    break;
                case BOOLEAN:
                    if (constElement.isJsonPrimitive() && constElement.getAsJsonPrimitive().isBoolean()) {
                        constantValue = constElement.getAsBoolean();
                    }
                    break;
                case DATE:
                    // Any primitive is accepted as text, and the result of D.t on that text
                    // becomes the constant.
                    if (constElement.isJsonPrimitive()) {
                        constantValue = constElement.getAsString();
                        constantValue = D.t(constantValue);
                    }
                    break;
                default:
                    break;
            }
            
            // Skipping null leaves the source as bound by Gson instead of clearing it.
            if (constantValue != null) {
                paramDefinition.setConstantValue(constantValue);
            }
        }
    }
}
