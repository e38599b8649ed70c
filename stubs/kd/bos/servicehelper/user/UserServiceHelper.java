// Stand-in of the host platform API (kd.bos): users. The current user is the RequestContext user; user data is
// read from the host entity bos_user in the store.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {
    static final String USER = "bos_user";

    public static Long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * The current user's bos_user object with the given properties. When the user is not stored, a (not saved)
     * bos_user object made from the request context: id, number, username and name = the context's user.
     */
    public static DynamicObject getCurrentUser(String selectProperties) {
        long userId = getCurrentUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, USER, selectProperties);
        if (user != null) {
            return user;
        }
        RequestContext rc = RequestContext.get();
        user = BusinessDataServiceHelper.newDynamicObject(USER);
        user.set("id", userId);
        user.set("number", rc.getUserName());
        user.set("username", rc.getUserName());
        user.set("name", new OrmLocaleValue(rc.getUserName()));
        return user;
    }

    /**
     * The stored users among the ids, in that order, each as a map of its fields (multi-language values as
     * OrmLocaleValue, references as the referenced id); unknown ids are left out.
     */
    public static List<Map<String, Object>> get(List<Long> userIds) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (userIds == null || userIds.isEmpty()) {
            return list;
        }
        Map<String, DynamicObject> users = new LinkedHashMap<>();
        for (DynamicObject user : BusinessDataServiceHelper.load(userIds.toArray(), EntityMetadataCache.getDataEntityType(USER))) {
            users.put(String.valueOf(user.getPkValue()), user);
        }
        for (Long id : userIds) {
            DynamicObject user = users.get(String.valueOf(id));
            if (user == null) {
                continue;
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty p : user.getDynamicObjectType().getProperties()) {
                if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                    continue;
                }
                Object v = user.get(p);
                if (v instanceof DynamicObject) {
                    v = ((DynamicObject) v).getPkValue();
                } else if (v instanceof ILocaleString && !(v instanceof OrmLocaleValue)) {
                    v = OrmLocaleValue.of(v);
                }
                map.put(p.getName(), v);
            }
            list.add(map);
        }
        return list;
    }

    /** The org of the user's main (not part-time) department, else of the first department; 0 when none is stored. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, USER);
        if (user == null || !user.getDynamicObjectType().getProperties().containsKey("entryentity")) {
            return 0L;
        }
        DynamicObjectCollection rows = user.getDynamicObjectCollection("entryentity");
        long first = 0L;
        for (DynamicObject row : rows) {
            DynamicObject dpt = row.getDynamicObject("dpt");
            if (dpt == null) {
                continue;
            }
            long id = Long.parseLong(String.valueOf(dpt.getPkValue()));
            if (!row.getBoolean("ispartjob")) {
                return id;
            }
            if (first == 0L) {
                first = id;
            }
        }
        return first;
    }

    /**
     * The avatar of each stored user among the ids (field picturefield; "" when it has none); fullPath prefixes a
     * relative path with the client's full context path.
     */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean fullPath) {
        Map<Long, String> map = new LinkedHashMap<>();
        if (userIds == null || userIds.isEmpty()) {
            return map;
        }
        String base = fullPath ? RequestContext.get().getClientFullContextPath() : null;
        for (DynamicObject user : BusinessDataServiceHelper.load(userIds.toArray(), EntityMetadataCache.getDataEntityType(USER))) {
            String path = user.getString("picturefield");
            if (path == null) {
                path = "";
            }
            if (!path.isEmpty() && base != null && !base.isEmpty() && !path.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
                path = (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + (path.startsWith("/") ? "" : "/") + path;
            }
            map.put(((Number) user.getPkValue()).longValue(), path);
        }
        return map;
    }
}
