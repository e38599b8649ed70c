// Stand-in of the host platform API (kd.bos): business clouds, read from host entity bos_devportal_bizcloud.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizCloudServiceHelp {
    static final String CLOUD = "bos_devportal_bizcloud";
    static final String FIELDS = "id,number,name";

    /** Every stored cloud (id, number, name), by number. */
    public static DynamicObjectCollection getAllBizClouds() {
        return QueryServiceHelper.query(CLOUD, FIELDS, null, "number");
    }

    /** The cloud with that id; null when it is not stored. */
    public static DynamicObject getBizCloudByID(String cloudId) {
        return cloudId == null ? null : QueryServiceHelper.queryOne(CLOUD, FIELDS, new QFilter[]{new QFilter("id", "=", cloudId)});
    }
}
