// Stand-in of the host platform API (kd.bos): a big integer field (held as a Long).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BigIntProp extends DynamicProperty implements ISimpleProperty {
    private static final long serialVersionUID = 1L;

    public BigIntProp() {
        setPropertyType(Long.class);
    }
}
