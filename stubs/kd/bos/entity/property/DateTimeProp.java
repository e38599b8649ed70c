// Stand-in of the host platform API (kd.bos): a date-time field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty implements ISimpleProperty {
    private static final long serialVersionUID = 1L;

    public DateTimeProp() {
        setPropertyType(java.util.Date.class);
    }
}
