// Stand-in of the host platform API (kd.bos): the business clouds, read from host entity bos_devportal_bizcloud.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CloudMetadataCache {
    static final String CLOUD = "bos_devportal_bizcloud";

    /** Every stored cloud by its number (AppInfo.getCloudNum); empty when none is stored. */
    public static Map<String, CloudInfo> getAllCloudInfo() {
        Map<String, CloudInfo> map = new LinkedHashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(CLOUD, "id,number,name", null, "number")) {
            CloudInfo info = toCloudInfo(row);
            map.put(info.getNumber(), info);
        }
        return map;
    }

    static CloudInfo toCloudInfo(DynamicObject row) {
        CloudInfo info = new CloudInfo();
        info.setId(row.getString("id"));
        info.setNumber(row.getString("number"));
        info.setName(AppMetadataCache.locale(row, "name"));
        return info;
    }
}
