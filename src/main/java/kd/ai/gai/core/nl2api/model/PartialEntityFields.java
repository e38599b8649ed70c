/*
 * Carries the field part of a JSON reply about business object fields: a description and a list of
 * FieldChunk entries, both null until set.
 */
package kd.ai.gai.core.nl2api.model;

import java.util.List;

/**
 * 提取业务对象字段返回的JSON内容中的字段部分实体类
 *
 */
public class PartialEntityFields {
    private String desc;                    // 描述
    private List<FieldChunk> fields;        // 字段变量列表

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public List<FieldChunk> getFields() {
        return fields;
    }

    public void setFields(List<FieldChunk> fields) {
        this.fields = fields;
    }
}
