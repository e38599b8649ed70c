// Stand-in of the host platform API (kd.bos): the per-language rows of multi-language fields; multi-language text is a plain value here, so no object holds one.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    public LocaleDynamicObjectCollection() {
    }

    public LocaleDynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
        super(dynamicObjectType, parent);
    }
}
