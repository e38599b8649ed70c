// Stand-in of the host platform API (kd.bos): deletes entity rows (with their entry rows).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    /** Returns the number of rows deleted. */
    public static int delete(String entityName, QFilter[] filters) {
        return ORM.create().delete(entityName, filters);
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return ORM.create().delete(type, pks);
    }
}
