// Stand-in of the host platform API (kd.bos): organisations, read from the host entity bos_org in the store.
package kd.bos.servicehelper.org;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    static final String ORG = "bos_org";

    /**
     * The asked properties of the stored org (names it does not have are left out; multi-language values as
     * their text, references as the referenced id); an empty map when the org is not stored.
     */
    public static Map<String, Object> getOrgProperty(long orgId, List<String> properties) {
        Map<String, Object> map = new LinkedHashMap<>();
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, ORG);
        if (org == null || properties == null) {
            return map;
        }
        for (String name : properties) {
            if (!org.getDynamicObjectType().getProperties().containsKey(name)) {
                continue;
            }
            Object v = org.get(name);
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof ILocaleString) {
                v = ((ILocaleString) v).getLocaleValue();
            }
            map.put(name, v);
        }
        return map;
    }

    /** The root org: the stored org without a parent that has the lowest id; 0 when no org is stored. */
    public static Object getRootOrgId() {
        for (QFilter[] filters : new QFilter[][]{{QFilter.isNull("parent")}, null}) {
            for (DynamicObject row : QueryServiceHelper.query(ORG, "id", filters, "id", 1)) {
                return row.getLong("id");
            }
        }
        return 0L;
    }
}
