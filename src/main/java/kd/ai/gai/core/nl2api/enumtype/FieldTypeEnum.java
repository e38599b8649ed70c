/*
 * Names the field types a structured field may have. Each id is upper case and equals its constant
 * name, and each carries a Chinese display name.
 */
package kd.ai.gai.core.nl2api.enumtype;

/**
 * 字段类型
 *
 */
public enum FieldTypeEnum {

    STRING("STRING", "文本"),
    INT("INT", "整数"),
    LONG("LONG", "长整数"),
    DECIMAL("DECIMAL", "小数"),
    BOOLEAN("BOOLEAN", "布尔"),
    DATE("DATE", "日期"),
    DATETIME("DATETIME", "日期时间");

    private final String id;
    private final String name;

    FieldTypeEnum(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
