// Stand-in of the host platform API (kd.bos): the rows of an entry (or of a query result), typed by their row type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType dynamicObjectType;
    private transient Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
        this.dynamicObjectType = dynamicObjectType;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent, Collection<DynamicObject> rows) {
        this(dynamicObjectType, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public void setDynamicObjectType(DynamicObjectType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType;
    }

    public Object getParent() {
        return parent;
    }

    /** Adds a new row of the row type (with default values and the definition's field defaults) and returns it. */
    public DynamicObject addNew() {
        if (dynamicObjectType == null) {
            throw new IllegalStateException("addNew on a collection without a row type");
        }
        DynamicObject row = kd.bos.entity.EntityMetadataCache.applyDefaults(new DynamicObject(dynamicObjectType));
        add(row);
        return row;
    }
}
