// Stand-in of the host platform API (kd.bos): basedata use ranges; every org may use every basedata row here.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    /** A filter that lets every row of the entity through (no use-range control here). */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        kd.bos.entity.EntityMetadataCache.getDataEntityType(entityNumber);
        return new QFilter("id", "is not null", null);
    }

    /** Sets createorg/useorg (where the entity has them and they are empty) to the org; an object that is already
     *  stored is saved again so the values stick. */
    public static void baseDataAddnewHandler(DynamicObject dataEntity, long orgId) {
        boolean changed = false;
        for (String field : new String[]{"createorg", "useorg"}) {
            if (orgId != 0L && dataEntity.containsProperty(field) && currentId(dataEntity, field) == 0L) {
                dataEntity.set(field, orgId);
                changed = true;
            }
        }
        if (changed && dataEntity.getDataEntityState().getFromDatabase()) {
            ORM.create().save(new DynamicObject[]{dataEntity});
        }
    }

    private static long currentId(DynamicObject o, String field) {
        Object v = o.getDynamicObjectType().getProperty(field) instanceof kd.bos.entity.property.BasedataProp
                ? o.get(field + "_id") : o.get(field);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }
}
