// Stand-in of the host platform API (kd.bos): the type of a basedata entity (entity definitions of kind "basedata").
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {
    private static final long serialVersionUID = 1L;

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }
}
