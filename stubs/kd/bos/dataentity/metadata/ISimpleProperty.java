// Stand-in of the host platform API (kd.bos): a property holding one plain value.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;

public interface ISimpleProperty extends IDataEntityProperty {
    /** Puts the property's default value back into the object. */
    void resetValue(DynamicObject dataEntity);
}
