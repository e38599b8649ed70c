/*
 * Each constant gives the flag in both stored forms: getKey() as an int and getKeyStr() as the
 * same digit in text, so callers pick the form their value uses.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * The enable flag as stored: "1"/1 for enabled, "0"/0 for disabled.
 */
public enum EnableEnum {
    YES(1, "1"),
    NO(0, "0");

    private final int key;
    private final String keyStr;

    EnableEnum(int key, String keyStr) {
        this.key = key;
        this.keyStr = keyStr;
    }

    public int getKey() {
        return key;
    }

    public String getKeyStr() {
        return keyStr;
    }
}
