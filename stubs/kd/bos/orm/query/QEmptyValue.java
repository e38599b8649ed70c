// Stand-in of the host platform API (kd.bos): the "empty" filter value (= empty means is null); QFilter here never produces it by itself.
package kd.bos.orm.query;

public class QEmptyValue implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    public static final QEmptyValue value = new QEmptyValue();

    @Override
    public String toString() {
        return "";
    }
}
