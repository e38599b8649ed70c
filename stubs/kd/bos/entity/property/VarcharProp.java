// Stand-in of the host platform API (kd.bos): a text field (entity field types "text" and "longtext").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class VarcharProp extends DynamicProperty implements ISimpleProperty {
    private static final long serialVersionUID = 1L;

    public VarcharProp() {
        setPropertyType(String.class);
    }
}
