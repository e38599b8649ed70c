// Stand-in of the host platform API (kd.bos): a reference to a group (tree) entity row, stored as its id.
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {
    private static final long serialVersionUID = 1L;
}
