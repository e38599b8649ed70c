// Stand-in of the host platform API (kd.bos): a multi-select reference; rows (id, fbasedataid) in table <owner table>_<key>.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty implements ICollectionProperty {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;
    private DynamicObjectType itemType;

    public MulBasedataProp() {
        setPropertyType(DynamicObjectCollection.class);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The row type: properties "id" (column fpkid) and "fbasedataid" (the referenced row). */
    @Override
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }
}
