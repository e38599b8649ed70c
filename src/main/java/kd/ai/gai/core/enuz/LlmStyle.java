/*
 * Names the generation styles a model can be configured with, each carrying a lowercase string
 * value.
 */
package kd.ai.gai.core.enuz;

public enum LlmStyle {
    CREATIVITY("creativity"),
    BALANCE("balance"),
    PRECISION("precision"),
    CUSTOM("custom");

    private String value;

    LlmStyle(String value) {
        this.value = value;
    }

    LlmStyle() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Matches the constant name case-insensitively, not value, so "Precision" yields PRECISION; no
     * match or null gives null.
     */
    public static LlmStyle parse(String style) {
        for(LlmStyle llmStyle : values()){
            if(llmStyle.toString().equalsIgnoreCase(style)){
                return llmStyle;
            }
        }
        return null;
    }
}
