/*
 * Converts JSON Schema, given as text or as a fastjson JSONObject, into ParamDefinition trees.
 * Entry points cover a single root schema, every entry under definitions or $defs, and one OpenAPI
 * component, plus a shallow validity check. Every conversion runs through convertSchema, which
 * resolves local $ref against the context root and otherwise dispatches on "type" to the object,
 * array or primitive converter, then applies description and default. A ConversionContext is
 * created per entry call and shared down the recursion: it marks schema paths while they are
 * converted, so a $ref reached again inside its own expansion yields an empty object, and it
 * caches finished definitions by path and name.
 */
package kd.ai.gai.core.flow.param.converter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.bos.dataentity.resource.ResManager;

/**
 * JSON Schema到ParamDefinition转换器
 *
 */
public class JsonSchemaToParamDefinitionConverter {

    /**
     * 解析上下文，用于处理$ref引用和循环引用
     */
    private static class ConversionContext {
        /**
         * Resolution root for every "#/..." reference, walked segment by segment by
         * resolveReference.
         */
        private final JSONObject rootSchema;
        /**
         * Paths are marked while being converted and unmarked afterwards. Path forms are "" for the root,
         * "a.b" for properties, "a[*]" for array items, and the $ref string for referenced
         * schemas.
         */
        private final Set<String> processedPaths = new HashSet<>();
        /**
         * Keyed by path, '#' and parameter name, e.g. "address.city#city" for a nested property or
         * "#/definitions/Address#address" for a $ref target met under the name address; a hit
         * returns the same instance.
         */
        private final Map<String, ParamDefinition> definitionCache = new HashMap<>();

        public ConversionContext(JSONObject rootSchema) {
            this.rootSchema = rootSchema;
        }

        public JSONObject getRootSchema() {
            return rootSchema;
        }

        public boolean isProcessed(String path) {
            return processedPaths.contains(path);
        }

        public void addProcessedPath(String path) {
            processedPaths.add(path);
        }

        public ParamDefinition getFromCache(String key) {
            return definitionCache.get(key);
        }

        public void putToCache(String key, ParamDefinition definition) {
            definitionCache.put(key, definition);
        }
    }

    /**
     * 从JSON Schema字符串生成参数定义
     *
     * @param jsonSchemaStr JSON Schema字符串
     * @param paramName 根参数名称
     * @return ParamDefinition 对象定义
     */
    public static ParamDefinition fromJsonSchema(String jsonSchemaStr, String paramName) {
        if (jsonSchemaStr == null || jsonSchemaStr.trim().isEmpty()) {
            // Null or whitespace-only input is rejected before parsing.
            throw new IllegalArgumentException(ResManager.loadKDString("JsonSchema字符串不能为空", "JsonSchemaToParamDefinitionConverter_15095670", "ai-gai-core", new Object[0]));
        }

        try {
            // Parse errors and every exception from conversion, including unsupported or missing
            // $ref targets, are wrapped in one RuntimeException with a localized prefix and the
            // original as cause.
            JSONObject schema = JSON.parseObject(jsonSchemaStr);
            return fromJsonSchema(schema, paramName);
        } catch (Exception e) {
            throw new RuntimeException(ResManager.loadKDString("解析JsonSchema失败: ", "JsonSchemaToParamDefinitionConverter_15095671", "ai-gai-core", new Object[0]) + e.getMessage(), e);
        }
    }

    /**
     * 从FastJSON JSONObject生成参数定义
     *
     * @param schema JSON Schema对象
     * @param paramName 根参数名称
     * @return ParamDefinition 对象定义
     */
    public static ParamDefinition fromJsonSchema(JSONObject schema, String paramName) {
        if (schema == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("JsonSchema对象不能为空", "JsonSchemaToParamDefinitionConverter_15095672", "ai-gai-core", new Object[0]));
        }

        // Fresh context per call; the root schema starts at path "".
        ConversionContext context = new ConversionContext(schema);
        ParamDefinition paramDefinition = convertSchema(schema, paramName, context, "");
        return paramDefinition;
    }

    /**
     * 递归转换JSON Schema
     */
    private static ParamDefinition convertSchema(JSONObject schema, String paramName,
                                                 ConversionContext context, String currentPath) {
        if (schema == null) {
            // A null schema degrades to a string definition rather than failing.
            return ParamDefinitionBuilder.string(paramName).build();
        }

        // 检查循环引用
        if (context.isProcessed(currentPath)) {
            // $ref targets use the ref string as their path. So a target that is still being
            // converted by an ancestor comes back as an empty object.
            return ParamDefinitionBuilder.object(paramName).build();
        }

        // 处理$ref引用
        if (schema.containsKey("$ref")) {
            // Handled before the cache lookup and before marking, so the schema holding $ref is
            // neither cached nor marked itself; sibling keywords such as description or default
            // beside $ref are not read, and the target is converted under the ref string as its
            // path with this paramName.
            return resolveReference(schema.getString("$ref"), paramName, context);
        }

        // 检查缓存
        String cacheKey = currentPath + "#" + paramName;
        // The cycle check above runs first, so a path in progress yields an empty object instead
        // of a cached entry.
        ParamDefinition cached = context.getFromCache(cacheKey);
        if (cached != null) {
            return cached;
        }

        // 标记为已处理（防止循环引用）
        context.addProcessedPath(currentPath);

        // 获取类型
        String type = schema.getString("type");

        // 处理描述和默认值
        String description = schema.getString("description")==null?schema.getString("desc"):schema.getString("description");
        // The description is read from "description", falling back to "desc"; the default is kept
        // raw here and converted only once the result type is known.
        Object defaultValue = schema.get("default");

        // 处理格式
        String format = schema.getString("format");

        ParamDefinition result = null;

        // 根据类型分发处理，未声明类型时按基本类型处理
        if (type != null && "object".equals(type.toLowerCase())) {
            // Type matching ignores case, so "Object" and "OBJECT" both land here.
            result = convertObjectSchema(schema, paramName, context, currentPath);
        } else if (type != null && ("array".equals(type.toLowerCase()) || type.toLowerCase().contains("array"))) {
            // Any type whose lower-case form contains "array", e.g. "ARRAY" or "stringArray", is
            // an array; the item type then comes only from "items", not from the type text.
            result = convertArraySchema(schema, paramName, context, currentPath);
        } else {
            // 基本类型
            result = convertPrimitiveSchema(type, format, paramName);
        }

        // 设置描述
        if (result != null) {
            // Blank descriptions are ignored, leaving whatever the builder set.
            if (description != null && !description.trim().isEmpty()) {
                result.setDescription(description);
            }

            // 设置默认值（如果合适）
            if (defaultValue != null && result instanceof BasicParamDefinition) {
                // Defaults apply only to basic definitions; on a conversion failure the message is
                // printed to stderr and the definition is returned without a constant value.
                try {
                    result.setConstantValue(convertDefaultValue(defaultValue, result));
                } catch (Exception e) {
                    // 默认值转换失败，忽略
                    System.err.println(ResManager.loadKDString("设置默认值失败: ", "JsonSchemaToParamDefinitionConverter_15095673", "ai-gai-core", new Object[0]) + e.getMessage());
                }
            }
        }

        // Unmarking before caching lets one $ref target used by several sibling properties be
        // expanded in full each time; only a reference inside its own expansion is cut short.
        context.processedPaths.remove(currentPath);
        // 缓存结果
        context.putToCache(cacheKey, result);
        return result;
    }

    /**
     * 转换对象类型Schema
     */
    private static ParamDefinition convertObjectSchema(JSONObject schema, String paramName,
                                                       ConversionContext context, String currentPath) {
        ParamDefinitionBuilder.ObjectParamBuilder builder = ParamDefinitionBuilder.object(paramName);

        // 获取属性定义
        JSONObject properties = schema.getJSONObject("properties");
        if (properties != null) {
            // 获取必需属性列表
            JSONArray requiredArray = schema.getJSONArray("required");
            Set<String> requiredFields = new HashSet<>();
            if (requiredArray != null) {
                for (int i = 0; i < requiredArray.size(); i++) {
                    // Names listed in "required" but absent from "properties" have no effect.
                    requiredFields.add(requiredArray.getString(i));
                }
            }

            // 处理每个属性
            for (String propName : properties.keySet()) {
                // Entries whose value is null are skipped.
                JSONObject propSchema = properties.getJSONObject(propName);
                if (propSchema != null) {
                    // e.g. at the root "address" stays "address"; inside it "city" becomes
                    // "address.city". Inside a $ref target the ref string is the prefix, as in
                    // "#/definitions/Node.next".
                    String propPath = currentPath.isEmpty() ? propName : currentPath + "." + propName;
                    ParamDefinition propDef = convertSchema(propSchema, propName, context, propPath);
                    if (propDef != null) {
                        // 设置是否必需
                        if (requiredFields.contains(propName)) {
                            // Only ever set to true; unlisted properties keep the builder's
                            // required value.
                            propDef.setRequired(true);
                        }
                        builder.property(propDef);
                    }
                }
            }
        }

        return builder.build();
    }

    /**
     * 转换数组类型Schema
     */
    private static ParamDefinition convertArraySchema(JSONObject schema, String paramName,
                                                      ConversionContext context, String currentPath) {
        // 获取items定义
        Object itemsObj = schema.get("items");
        ParamDefinition itemDef = null;

        // An object under "items" is converted as "item"; the tuple form, an array of schemas,
        // gives an empty object item; anything else, including no "items", gives a string item.
        if (itemsObj instanceof JSONObject) {
            JSONObject itemSchema = (JSONObject) itemsObj;
            // e.g. "tags" becomes "tags[*]", and a root array's items use "[*]".
            String itemPath = currentPath + "[*]";
            itemDef = convertSchema(itemSchema, "item", context, itemPath);
        } else if (itemsObj instanceof JSONArray) {
            // 元组验证，使用对象类型
            itemDef = ParamDefinitionBuilder.object("item").build();
        } else {
            // 未定义items，使用字符串
            itemDef = ParamDefinitionBuilder.string("item").build();
        }

        return ParamDefinitionBuilder.array(paramName, itemDef).build();
    }

    /**
     * 转换基本类型Schema
     */
    private static ParamDefinition convertPrimitiveSchema(String type, String format, String paramName) {
        // A missing or empty type gives a string definition.
        if (type == null || type.isEmpty()) {
            return ParamDefinitionBuilder.string(paramName).build();
        }

        // The type is lower-cased but format is compared exactly, so only "date-time", "date" or
        // "time" in lower case give a date.
        switch (type.toLowerCase()) {
            case "string":
                ParamDefinition result = null;
                // 根据format处理日期类型
                if ("date-time".equals(format) || "date".equals(format) || "time".equals(format)) {
                    result = ParamDefinitionBuilder.date(paramName).build();
                } else {
                    result = ParamDefinitionBuilder.string(paramName).build();
                }
                return result;
            case "integer":
            case "int":
                return ParamDefinitionBuilder.integer(paramName).build();
            case "number":
                // "number" maps to a float definition, while "integer" and "int" map to integer.
                return ParamDefinitionBuilder.ffloat(paramName).build();
            case "boolean":
                return ParamDefinitionBuilder.bool(paramName).build();
            // "null" and any unrecognized type name both fall back to string.
            case "null":
                return ParamDefinitionBuilder.string(paramName).build();
            default:
                return ParamDefinitionBuilder.string(paramName).build();
        }
    }

    /**
     * 解析$ref引用
     */
    private static ParamDefinition resolveReference(String ref, String paramName,
                                                    ConversionContext context) {
        // Only local references beginning "#/" are accepted; anything else, including a null ref,
        // throws.
        if (ref == null || !ref.startsWith("#/")) {
            // 不支持的引用格式
            throw new RuntimeException(ResManager.loadKDString("不支持的$ref格式: ", "JsonSchemaToParamDefinitionConverter_15095674", "ai-gai-core", new Object[0]) + ref);
        }

        // 解析路径
        String[] pathParts = ref.substring(2).split("/");
        // e.g. "#/definitions/Address" splits into "definitions" and "Address", each used as a
        // literal key while walking down from the root.
        JSONObject current = context.getRootSchema();

        for (String part : pathParts) {
            // A missing segment and a segment whose value is not an object, e.g. one pointing at a
            // string, throw different messages.
            if (!current.containsKey(part)) {
                throw new RuntimeException(ResManager.loadKDString("找不到$ref引用: ", "JsonSchemaToParamDefinitionConverter_15095676", "ai-gai-core", new Object[0]) + ref);
            }
            Object next = current.get(part);
            if (next instanceof JSONObject) {
                current = (JSONObject) next;
            } else {
                throw new RuntimeException(ResManager.loadKDString("$ref路径无效: ", "JsonSchemaToParamDefinitionConverter_15095675", "ai-gai-core", new Object[0]) + ref);
            }
        }

        // 递归解析引用的Schema
        return convertSchema(current, paramName, context, ref);
    }

    /**
     * 转换默认值
     */
    private static Object convertDefaultValue(Object defaultValue, ParamDefinition paramDef) {
        // Non-basic definitions get no default.
        if (!(paramDef instanceof BasicParamDefinition)) {
            return null;
        }

        BasicParamDefinition basicDef = (BasicParamDefinition) paramDef;
        ParamType paramType = basicDef.getType();

        try {
            switch (paramType) {
                case STRING:
                    return defaultValue.toString();
                case INTEGER:
                    if (defaultValue instanceof Number) {
                        // intValue truncates and narrows, e.g. 3.9 gives 3 and a long beyond int
                        // range wraps; text goes through Integer.parseInt, so "3.9" throws and is
                        // wrapped below.
                        return ((Number) defaultValue).intValue();
                    }
                    return Integer.parseInt(defaultValue.toString());
                case FLOAT:
                    if (defaultValue instanceof Number) {
                        return ((Number) defaultValue).floatValue();
                    }
                    // Same pattern as INTEGER with float precision; text such as "1e3" parses to
                    // 1000.0.
                    return Float.parseFloat(defaultValue.toString());
                case BOOLEAN:
                    if (defaultValue instanceof Boolean) {
                        return (Boolean) defaultValue;
                    }
                    // parseBoolean returns true only for "true" in any case, so "yes" or "1" give
                    // false without an error.
                    return Boolean.parseBoolean(defaultValue.toString());
                case DATE:
                    if (defaultValue instanceof String) {
                        String dateStr = (String) defaultValue;
                        // Both patterns use the JVM default time zone, and parse(String) ignores
                        // trailing text, so a value with seconds followed by a zone suffix still
                        // matches the first pattern; a date-only value fails it and falls to the
                        // second.
                        try {
                            // 尝试标准 ISO 格式
                            SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            return iso8601.parse(dateStr);
                        } catch (ParseException e) {
                            try {
                                // 尝试简单日期格式
                                SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd");
                                return simple.parse(dateStr);
                            } catch (ParseException ex) {
                                throw new RuntimeException(ResManager.loadKDString("无法解析日期: ", "JsonSchemaToParamDefinitionConverter_15095677", "ai-gai-core", new Object[0]) + dateStr);
                            }
                        }
                    }
                    // Non-string date defaults, such as epoch numbers, yield a null constant.
                    return null;
                default:
                    return defaultValue.toString();
            }
        } catch (Exception e) {
            // Every failure, the date message included, is wrapped once more; convertSchema
            // catches it and only logs.
            throw new RuntimeException(ResManager.loadKDString("转换默认值失败: ", "JsonSchemaToParamDefinitionConverter_15095678", "ai-gai-core", new Object[0]) + e.getMessage(), e);
        }
    }

    /**
     * 从JSON Schema字符串生成多个参数定义
     *
     * @param jsonSchemaStr JSON Schema字符串
     * @return 参数名到ParamDefinition的映射
     */
    public static Map<String, ParamDefinition> fromJsonSchemaDefinitions(String jsonSchemaStr) {
        // Unlike fromJsonSchema, no blank check or wrapping here; parse failures propagate as they
        // are.
        JSONObject schema = JSON.parseObject(jsonSchemaStr);
        return fromJsonSchemaDefinitions(schema);
    }

    /**
     * 从JSON Schema对象生成多个参数定义
     */
    public static Map<String, ParamDefinition> fromJsonSchemaDefinitions(JSONObject schema) {
        Map<String, ParamDefinition> result = new HashMap<>();

        // 处理definitions部分
        JSONObject definitions = schema.getJSONObject("definitions");
        // $defs is consulted only when "definitions" is absent, so with both present only
        // "definitions" is read.
        if (definitions == null) {
            // 也检查$defs
            definitions = schema.getJSONObject("$defs");
        }

        if (definitions != null) {
            // All entries share one context. Top-level paths use "#/definitions/Name", the same
            // form as $ref strings, so a definition that refers back to itself yields an empty
            // object at that point. Entries under $defs keep the
            // same prefix, so "#/$defs/..." references do not coincide with them.
            ConversionContext context = new ConversionContext(schema);
            for (String defName : definitions.keySet()) {
                JSONObject defSchema = definitions.getJSONObject(defName);
                if (defSchema != null) {
                    ParamDefinition paramDef = convertSchema(defSchema, defName, context,
                            "#/definitions/" + defName);
                    // Entries whose value is null are skipped, and the map is keyed by definition
                    // name.
                    result.put(defName, paramDef);
                }
            }
        }

        return result;
    }

    /**
     * 验证JSON Schema是否有效
     */
    public static boolean isValidJsonSchema(String jsonSchemaStr) {
        try {
            JSONObject schema = JSON.parseObject(jsonSchemaStr);
            // 基本验证：检查是否包含基本类型定义
            if (schema.containsKey("$schema") || schema.containsKey("type") ||
                    schema.containsKey("properties") || schema.containsKey("definitions") ||
                    schema.containsKey("$defs")) {
                // Only top-level key presence is checked, not structure, so {"type": 5} counts as
                // valid; anything that throws while parsing gives false through the catch.
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 从OpenAPI规范中提取参数定义
     *
     * @param openApiSpec OpenAPI规范JSON字符串
     * @param componentName 组件名称
     * @return ParamDefinition 对象定义
     */
    public static ParamDefinition fromOpenApiComponent(String openApiSpec, String componentName) {
        // No blank check here; a parse failure propagates as it is.
        JSONObject apiSpec = JSON.parseObject(openApiSpec);
        JSONObject components = apiSpec.getJSONObject("components");
        if (components == null) {
            // Each missing level, components, schemas or the named component, throws its own
            // localized message.
            throw new RuntimeException(ResManager.loadKDString("OpenAPI规范中没有找到components", "JsonSchemaToParamDefinitionConverter_15095679", "ai-gai-core", new Object[0]));
        }

        JSONObject schemas = components.getJSONObject("schemas");
        if (schemas == null) {
            throw new RuntimeException(ResManager.loadKDString("OpenAPI规范中没有找到schemas", "JsonSchemaToParamDefinitionConverter_15095680", "ai-gai-core", new Object[0]));
        }

        JSONObject componentSchema = schemas.getJSONObject(componentName);
        if (componentSchema == null) {
            throw new RuntimeException(ResManager.loadKDString("找不到组件: ", "JsonSchemaToParamDefinitionConverter_15095681", "ai-gai-core", new Object[0]) + componentName);
        }

        // The whole spec is the root, so "#/components/schemas/..." references resolve against it.
        return convertSchema(componentSchema, componentName, new ConversionContext(apiSpec), "");
    }
}
