// Stand-in of the host platform API (kd.bos): an entry (child rows in their own table) of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty implements ICollectionProperty {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType itemType;

    public EntryProp() {
        setPropertyType(DynamicObjectCollection.class);
    }

    @Override
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
