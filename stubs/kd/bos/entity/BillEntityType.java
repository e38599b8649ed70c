// Stand-in of the host platform API (kd.bos): the type of a bill entity (entity definitions of kind "bill").
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }
}
