// Stand-in of the host platform API (kd.bos): a decimal field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty implements ISimpleProperty {
    private static final long serialVersionUID = 1L;

    public DecimalProp() {
        setPropertyType(java.math.BigDecimal.class);
    }
}
