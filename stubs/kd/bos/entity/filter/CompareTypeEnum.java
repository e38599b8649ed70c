// Stand-in of the host platform API (kd.bos): the compare types of list filters.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("=", "等于"), NOTEQUAL("!=", "不等于"), GREATER(">", "大于"), GREATEROREQUAL(">=", "大于等于"),
    LESS("<", "小于"), LESSOREQUAL("<=", "小于等于"), ISNULL("is null", "为空"), ISNOTNULL("is not null", "不为空"),
    LIKE("like", "包含"), NOTLIKE("not like", "不包含"), IN("in", "在范围内"), NOTIN("not in", "不在范围内");

    private final String id;
    private final String name;

    CompareTypeEnum(String id, String name) {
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
