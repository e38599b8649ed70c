// Stand-in of the host platform API (kd.bos): a long field; also the primary key "id" of every type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty implements ISimpleProperty {
    private static final long serialVersionUID = 1L;

    public LongProp() {
        setPropertyType(Long.class);
    }
}
