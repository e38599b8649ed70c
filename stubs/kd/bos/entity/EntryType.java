// Stand-in of the host platform API (kd.bos): the row type of an entry (table keyed by fentryid, fid = parent row, fseq).
package kd.bos.entity;

public class EntryType extends EntityType {
    private static final long serialVersionUID = 1L;

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
