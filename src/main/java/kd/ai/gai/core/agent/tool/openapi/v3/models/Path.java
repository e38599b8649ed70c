/*
 * Holds one path item, with one slot for each supported method and the parameters shared by its
 * operations.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * One path of an OpenAPI document with its operations. The parameters shared by all its operations are an
 * empty list until set.
 */
@Data
public class Path {
    private String summary;
    private String description;
    private String $ref;
    private Operation get;
    private Operation post;
    private Operation put;
    private Operation delete;
    /**
     * Starts as an empty list, so readers can iterate it without a null check unless a null is
     * set.
     */
    private List<Parameter> parameters = new ArrayList<>();

    /** "$ref" of the path item */
    @JSONField(name = "$ref")
    public String get$ref() {
        return $ref;
    }

    @JSONField(name = "$ref")
    public void set$ref(String $ref) {
        this.$ref = $ref;
    }
}
