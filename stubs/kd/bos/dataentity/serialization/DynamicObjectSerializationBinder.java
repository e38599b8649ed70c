// Stand-in of the host platform API (kd.bos): settings of DcJsonSerializer (the type of the objects).
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializationBinder {
    private final DynamicObjectType dataEntityType;
    private boolean onlyDbProperty = true;

    public DynamicObjectSerializationBinder(DynamicObjectType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    /** Accepted; every property here is a stored one, so it makes no difference. */
    public void setOnlyDbProperty(boolean onlyDbProperty) {
        this.onlyDbProperty = onlyDbProperty;
    }

    public boolean isOnlyDbProperty() {
        return onlyDbProperty;
    }
}
