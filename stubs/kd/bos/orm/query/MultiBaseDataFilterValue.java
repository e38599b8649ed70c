// Stand-in of the host platform API (kd.bos): a filter value meant for a multi-basedata field (one id or a collection).
package kd.bos.orm.query;

public class MultiBaseDataFilterValue implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final Object value;

    public MultiBaseDataFilterValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
