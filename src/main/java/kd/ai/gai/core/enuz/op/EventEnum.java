package kd.ai.gai.core.enuz.op;

/**
 * Events keyed by a string number with a display name. It currently holds the single user-feedback
 * report event.
 */
public enum EventEnum {
    GAI_REPORT_USER_FEEDBACK("gai_report_user_feedback", "上报用户行为反馈");
    private final String number;
    private final String name;

    /**
     * The parameter named id is stored as number and read back through getNumber().
     */
    EventEnum(String id, String name) {
        this.number = id;
        this.name = name;
    }
    public String getNumber() {
        return number;
    }
    public String getName() {
        return name;
    }
}
