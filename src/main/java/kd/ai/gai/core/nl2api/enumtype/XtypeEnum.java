/*
 * Tells catalog nodes apart from entity nodes in the structured knowledge base, each by a
 * lower-case string key.
 */
package kd.ai.gai.core.nl2api.enumtype;

/**
 * 结构化知识库类型枚举
 *
 */
public enum XtypeEnum {
    /**
     * 实体目录
     */
    CATALOG("catalog"),
    /**
     * 实体
     */
    ENTITY("entity");

    private final String key;

    XtypeEnum(String key){
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
