/*
 * Decides whether the current user holds a named permission item on a form of the "gai" app. The
 * public check gets the current user and turns the app number into an app id. The private check
 * then finds the permission item by its number and passes its id to PermissionServiceHelper. The
 * two log helpers fix the form to "gai_log" and choose the add or query item.
 */
package kd.ai.gai.core.trace.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class PermUtils {
    // 权限项
    public static final String PERM_ITEM_ENTITY = "perm_permitem";
    public static final String APP_NUMBER = "gai";

    // 权限项 - 查询日志
    public static final String LOG_PERM_QUERY = "QXX0001";
    // 权限项 - 添加日志
    public static final String LOG_PERM_ADD = "QXX0002";

    /**
     * The parameters are typed Object and cast, so userId must be a Long and appId and entityNum
     * must be Strings. A permission number with no matching item returns false before any
     * permission call is made.
     */
    private static boolean hasPermission(Object userId, Object appId, Object entityNum, Object permItemNum) {
        QFilter filter = new QFilter("number", "=", permItemNum);
        DynamicObject permItem = BusinessDataServiceHelper.loadSingle(PERM_ITEM_ENTITY, filter.toArray());
        if (permItem == null) {
            return false;
        }
        String permId = permItem.getString("id");
        Boolean hasPerm = PermissionServiceHelper.hasSpecificPerm((Long) userId, (String) appId,
                (String) entityNum, permId);
        // A null answer from the helper counts as no permission.
        return Boolean.TRUE.equals(hasPerm);
    }

    public static boolean hasPermission(String permKey, String form) {
        Long currentUserId = UserServiceHelper.getCurrentUserId();
        // The app number is turned into the app id that the permission service expects.
        String appId = AppMetadataCache.getAppInfo(APP_NUMBER).getAppId();
        return hasPermission(currentUserId, appId, form, permKey);
    }
    
    /**
     * 判断当前用户是否有添加日志的权限
     */
    public static boolean hasAddLogPermission() {
        return hasPermission(LOG_PERM_ADD, "gai_log");
    }

    /**
     * 判断当前用户是否有查询日志的权限
     */
    public static boolean hasQueryLogPermission() {
        return hasPermission(LOG_PERM_QUERY, "gai_log");
    }

}
