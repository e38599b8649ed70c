// Stand-in of the host platform API (kd.bos): the state flags of a DynamicObject (dirty, loaded from the database).
package kd.bos.dataentity.entity;

public class DataEntityState implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private boolean dirty;
    private boolean fromDatabase;
    private final java.util.Set<String> dirtyProperties = new java.util.LinkedHashSet<>();

    public boolean isDirty() {
        return dirty;
    }

    /** setDirty(false) also forgets which properties were set. */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        if (!dirty) {
            dirtyProperties.clear();
        }
    }

    /** The names of the properties set since the object was created, loaded or saved. */
    public java.util.Set<String> getDirtyProperties() {
        return dirtyProperties;
    }

    /** True for objects loaded from (or saved to) the database. */
    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
