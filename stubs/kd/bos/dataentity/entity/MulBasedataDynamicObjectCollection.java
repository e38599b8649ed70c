// Stand-in of the host platform API (kd.bos): the rows of a multi-basedata field (each row: id, fbasedataid).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection() {
    }

    public MulBasedataDynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
        super(dynamicObjectType, parent);
    }
}
