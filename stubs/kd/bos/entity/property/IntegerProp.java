// Stand-in of the host platform API (kd.bos): an integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty implements ISimpleProperty {
    private static final long serialVersionUID = 1L;

    public IntegerProp() {
        setPropertyType(Integer.class);
    }
}
