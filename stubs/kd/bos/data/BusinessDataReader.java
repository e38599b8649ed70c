// Stand-in of the host platform API (kd.bos): reads whole entity objects (like BusinessDataServiceHelper).
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {
    private BusinessDataReader() {
    }

    /** The matching objects by primary key (all rows when filters is null). */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entityName, filters);
    }
}
