// Stand-in of the host platform API (kd.bos): the row type of a sub-entry (table keyed by fdetailid, fentryid = parent row).
package kd.bos.entity;

public class SubEntryType extends EntryType {
    private static final long serialVersionUID = 1L;

    public SubEntryType() {
    }

    public SubEntryType(String name) {
        super(name);
    }
}
