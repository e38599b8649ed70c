// Stand-in of the host platform API (kd.bos): a boolean field (stored as '1'/'0').
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty implements ISimpleProperty {
    private static final long serialVersionUID = 1L;

    public BooleanProp() {
        setPropertyType(Boolean.class);
    }
}
