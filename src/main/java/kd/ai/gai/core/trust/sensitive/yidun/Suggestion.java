/*
 * Lists the service's disposal suggestion codes 0, 1 and 2 and turns an integer back into its
 * constant.
 */
package kd.ai.gai.core.trust.sensitive.yidun;

/**
 * 处置建议枚举
 */
public enum Suggestion {
    PASS(0),
    POSSIBLE(1),
    NOT_PASS(2);

    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    Suggestion(int value) {
        this.value = value;
    }

    /**
     * Returns null for any code other than 0, 1 or 2; createResult treats that as no verdict.
     */
    public static Suggestion parse(int value) {
        Suggestion[] suggestions = Suggestion.values();
        for (Suggestion suggestion : suggestions) {
            if (suggestion.getValue() == value) {
                return suggestion;
            }
        }
        return null;
    }
}
