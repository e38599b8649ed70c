// Stand-in of the host platform API (kd.bos): the type of a main entity (a form/bill/basedata), with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;
    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The app number of the entity ("gai" for the project's entities). */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** This type and all its entries and sub-entries, keyed by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> map = new LinkedHashMap<>();
        map.put(getName(), this);
        collect(this, map);
        return map;
    }

    private static void collect(EntityType type, Map<String, EntityType> map) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof EntityType) {
                EntityType entry = (EntityType) ((EntryProp) p).getItemType();
                map.put(entry.getName(), entry);
                collect(entry, map);
            }
        }
    }
}
