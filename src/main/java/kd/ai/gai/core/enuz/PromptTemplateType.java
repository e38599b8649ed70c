/*
 * Lists the prompt template kinds, each keyed by an int code and a Chinese description.
 */
package kd.ai.gai.core.enuz;

public enum PromptTemplateType {
    CUSTOM_PROMPT(0, "自定义提示词"),
    QUERY_CLASSIFICATION(1, "问题分类"),
    QUERY_REWRITING(2, "问题改写"),
    TEMPLATE_PROMPT(3, "使用模板");


    private final int code;
    private final String desc;

    PromptTemplateType(Integer code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public Integer getCode() {
        return this.code;
    }

    public String getDesc() {
        return this.desc;
    }

    /**
     * Scans the cached array and unboxes getCode for the == comparison, so codes compare by value;
     * valueOf(2) gives QUERY_REWRITING and any code outside 0 to 3 gives null.
     */
    public static PromptTemplateType valueOf(int code) {
        for (PromptTemplateType item : VALUES) {
            if (item.getCode() == code) {
                return item;
            }
        }
        return null;
    }

    private static final PromptTemplateType[] VALUES = PromptTemplateType.values();
}
