// Stand-in of the host platform API (kd.bos): an entity type built from the entity definitions (main entity or entry).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;
    private LocaleString displayName;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(getName());
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}
