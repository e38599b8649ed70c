// Stand-in of the host platform API (kd.bos): a property holding a collection of rows (entry, multi-basedata).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface ICollectionProperty extends IDataEntityProperty {
    DynamicObjectType getItemType();
}
