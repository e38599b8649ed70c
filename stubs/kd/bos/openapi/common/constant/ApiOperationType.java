// Stand-in of the host platform API (kd.bos): the standard OpenAPI operations and their operation keys.
package kd.bos.openapi.common.constant;

public enum ApiOperationType {
    SAVE("save"), QUERY("query"), DELETE("delete"), SUBMIT("submit"), UNSUBMIT("unsubmit"),
    AUDIT("audit"), UNAUDIT("unaudit"), ENABLE("enable"), DISABLE("disable");

    private final String op;

    ApiOperationType(String op) {
        this.op = op;
    }

    public String getOp() {
        return op;
    }
}
