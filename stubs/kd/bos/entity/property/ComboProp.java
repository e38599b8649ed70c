// Stand-in of the host platform API (kd.bos): a combo (drop-down) field; the value is the item's value string.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty implements ISimpleProperty {
    private static final long serialVersionUID = 1L;
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        setPropertyType(String.class);
    }

    /** The items given in the entity definition (may be empty). */
    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
