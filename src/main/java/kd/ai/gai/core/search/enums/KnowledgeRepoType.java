/*
 * Lists the two knowledge repository kinds, each pairing a lowercase key value with a display name
 * in Chinese.
 */
package kd.ai.gai.core.search.enums;

/**
 * @Description 知识库类型变量
 **/
public enum KnowledgeRepoType {

    TABLE("table" , "表格知识库"),
    LEVEL("level" , "层级知识库");

    private final String value;
    private final String name;

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    KnowledgeRepoType(String value, String name) {
        this.value = value;
        this.name = name;
    }

}
