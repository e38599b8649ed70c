// Stand-in of the host platform API (kd.bos): a date field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty implements ISimpleProperty {
    private static final long serialVersionUID = 1L;

    public DateProp() {
        setPropertyType(java.util.Date.class);
    }
}
