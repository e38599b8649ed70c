// Stand-in of the host platform API (kd.bos): flat queries of entity rows (one result row per entry row when entry fields are selected).
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return ORM.create().query(entityName, selectFields, filters, orderBys, top);
    }

    /** The first result row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        // At most one row is requested (top 1), so no further rows are read.
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return ORM.create().exists(entityName, filters);
    }

    public static boolean exists(String entityName, Object pk) {
        // A null pk gives false without querying.
        return pk != null && ORM.create().exists(entityName, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return ORM.create().queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return ORM.create().queryDataSet(algoKey, entityName, selectFields, filters, orderBys, top);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        return ORM.create().queryPrimaryKeys(entityName, filters, orderBys, top);
    }
}
