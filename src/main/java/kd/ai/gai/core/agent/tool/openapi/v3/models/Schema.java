/*
 * Loose schema bean. Properties and items are kept as plain Objects, so nested schemas stay
 * untyped values that the reader must cast or convert.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A JSON schema of a parameter or body as far as the tool calls read it: its type, its properties (each a
 * schema kept as a map) and array items, a reference into the components, and the XML naming.
 */
@Data
public class Schema {
    private String type;
    private String format;
    private String description;
    private Map<String, Object> properties;
    private Object items;
    private List<String> required;
    private Object xml;
    private String $ref;

    /** "$ref": a reference such as "#/components/schemas/Pet" */
    @JSONField(name = "$ref")
    public String get$ref() {
        return $ref;
    }

    @JSONField(name = "$ref")
    public void set$ref(String $ref) {
        this.$ref = $ref;
    }
}
