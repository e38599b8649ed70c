// Stand-in of the host platform API (kd.bos): loads whole entity objects (with entries) from the embedded database.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** The "FromCache" variants read the database like the others (there is no cache here). The select list is checked
 *  against the entity, and whole objects are returned. */
public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return EntityMetadataCache.applyDefaults(new DynamicObject(EntityMetadataCache.getDataEntityType(entityName)));
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        return ORM.create().load(pks, (DynamicObjectType) type);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return ORM.create().load(entityName, selectProperties, filters, orderBy, top);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return toMap(ORM.create().load(pks, EntityMetadataCache.getDataEntityType(entityName)));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, IDataEntityType type) {
        return toMap(ORM.create().load(pks, (DynamicObjectType) type));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return toMap(load(entityName, "", filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return toMap(load(entityName, selectProperties, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return toMap(load(entityName, selectProperties, filters, orderBy));
    }

    /** The object with that key, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return first(ORM.create().load(new Object[]{pk}, EntityMetadataCache.getDataEntityType(entityName)));
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return first(ORM.create().load(new Object[]{pk}, type));
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        // Only a row whose "id" property equals pk is found; the filter is built on that property
        // name for every entity.
        return first(load(entityName, selectProperties, new QFilter[]{new QFilter("id", "=", pk)}));
    }

    /** The first matching object, or null. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return first(load(entityName, "", filters, null, 1));
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return first(load(entityName, selectProperties, filters, null, 1));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    private static DynamicObject first(DynamicObject[] objs) {
        return objs.length == 0 ? null : objs[0];
    }

    private static Map<Object, DynamicObject> toMap(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            // Entries keep the load order, and a primary key seen twice keeps only the later
            // object.
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
