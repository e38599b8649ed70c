package kd.ai.gai.core.enuz.op;

/**
 * User feedback kinds with a string id from "0" to "4" and a display name. It has no lookup
 * method.
 */
public enum UserFeedbackTypeEnum {
    TAP("0", "点踩"),
    LIKE("1", "点赞"),
    OK("2", "正常"),
    ERROR("3", "异常"),
    STOP("4", "停止生成");
    private final String id;
    private final String name;
    UserFeedbackTypeEnum(String id, String name) {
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
