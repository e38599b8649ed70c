// Stand-in of the host platform API (kd.bos): deep copies of DynamicObjects (entries and multi-basedata rows included).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    /** onlyDbProperty is accepted and has no effect: every property of a type here is a stored one. */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        return copy(source.getDynamicObjectType(), source);
    }

    /** A copy in the given type: the values of the properties both types have. */
    public Object clone(IDataEntityType type, DynamicObject source) {
        return copy((DynamicObjectType) type, source);
    }

    private DynamicObject copy(DynamicObjectType type, DynamicObject src) {
        DynamicObject to = new DynamicObject(type);
        DynamicObjectType srcType = src.getDynamicObjectType();
        for (IDataEntityProperty p : type.getProperties()) {
            IDataEntityProperty sp = srcType.getProperties().get(p.getName());
            if (sp == null) {
                continue;
            }
            Object v = src.rawValue(sp);
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                DynamicObjectCollection target = (DynamicObjectCollection) to.rawValue(p);
                if (v instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        target.add(copy(target.getDynamicObjectType(), row));
                    }
                }
            } else if (v instanceof OrmLocaleValue) {
                to.putRawValue(p, OrmLocaleValue.of(v));
            } else if (v instanceof java.util.Date) {
                to.putRawValue(p, new java.util.Date(((java.util.Date) v).getTime()));
            } else if (p == type.getPrimaryKey() && clearPrimaryKeyValue) {
                continue;
            } else if (p.getClass() == sp.getClass()) {
                to.putRawValue(p, v);
            } else {
                to.set(p, src.get(sp));
            }
        }
        to.getDataEntityState().setFromDatabase(!clearPrimaryKeyValue && src.getDataEntityState().getFromDatabase());
        return to;
    }
}
