/*
 * Maps the numeric category labels of the content-check service to Chinese display names, such as
 * 100 for 色情 or 500 for 涉政.
 */
package kd.ai.gai.core.trust.sensitive.yidun;

public enum SecurityLabel{
    /**
     色情
     */
    SEXY(100, "色情"),
    /**
     广告
     */
    ADVERTISEMENT(200, "广告"),
    /**
     广告法
     */
    ADVERTISING_LAW(260, "广告法"),
    /**
     暴恐
     */
    VIOLENT(300, "暴恐"),
    /**
     违禁
     */
    PROHIBITIONS(400, "违禁"),
    /**
     涉政
     */
    POLITICAL(500, "涉政"),
    /**
     谩骂
     */
    ABUSE(600, "谩骂"),

    /**
     灌水
     */
    MEANINGLESS(700, "灌水"),
    /**
     其他
     */
    OTHER(900, "其他"),
    /**
     涉价值观
     */
    VALUES(1100, "涉价值观");

    /**
     * Chinese display text for the label.
     */
    private String name;
    private int value;

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    SecurityLabel(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * Scans every constant in turn and returns null for a code with no constant, such as 800.
     */
    public static SecurityLabel
    parse(int value) {
        SecurityLabel[] securityLabels = SecurityLabel.values();
        for (SecurityLabel securityLabel : securityLabels) {
            if (securityLabel.getValue() == value) {
                return securityLabel;
            }
        }
        return null;
    }
}
