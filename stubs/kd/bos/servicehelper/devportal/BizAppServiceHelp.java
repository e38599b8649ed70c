// Stand-in of the host platform API (kd.bos): business apps, read from host entity bos_devportal_bizapp.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {
    static final String APP = "bos_devportal_bizapp";
    static final String FIELDS = "id,number,name,description,bizcloud";

    /** Every stored app (id, number, name, description, bizcloud = the cloud id), by number. */
    public static DynamicObjectCollection getAllBizApps() {
        return QueryServiceHelper.query(APP, FIELDS, null, "number");
    }

    /** The stored apps of the cloud, by number. */
    public static DynamicObjectCollection getAllBizAppsByCloudID(String cloudId) {
        return QueryServiceHelper.query(APP, FIELDS, new QFilter[]{new QFilter("bizcloud", "=", cloudId)}, "number");
    }

    /** The id of the app with that number; null when it is not stored. */
    public static String getAppIdByAppNumber(String appNumber) {
        if (appNumber == null) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(APP, "id", new QFilter[]{new QFilter("number", "=", appNumber)});
        return row == null ? null : row.getString("id");
    }
}
