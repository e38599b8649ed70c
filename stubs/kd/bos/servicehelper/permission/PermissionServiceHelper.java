// Stand-in of the host platform API (kd.bos): there is no permission system on this host: every function
// permission is granted, no data-permission rule restricts rows, no menu is hidden, and nobody is an
// administrator (no caller needs one, since every permission is granted anyway).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {

    /** Granted. */
    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        return true;
    }

    /** Granted. */
    public static Boolean checkUserBizApp(Long userId, String appId) {
        return Boolean.TRUE;
    }

    /** Granted. */
    public static boolean hasNewPermission(Long userId, String appId, String entityNumber) {
        return true;
    }

    /** Granted. */
    public static boolean hasViewPermission(Long userId, String appId, String entityNumber) {
        return true;
    }

    /** Granted. */
    public static Boolean hasSpecificPerm(Long userId, String appId, String entityNumber, String permItemId) {
        return Boolean.TRUE;
    }

    /** Nobody is an administrator. */
    public static boolean isAdminUser(Long userId) {
        return false;
    }

    /** No menu is hidden: an empty list. */
    public static List<String> getAllNoPermMenuIdsByAppId(Long userId, String appId) {
        return new ArrayList<>();
    }

    /** No data rule is set: null, which the callers read as "no rule; decide by the function permission" (granted). */
    public static QFilter getDataPermWithOrg(long userId, String appId, String entityNumber) {
        return null;
    }

    /** Every row is permitted: a filter that every row passes (its callers read null as "nothing permitted"). */
    public static QFilter getDataPermission(long userId, String appId, String entityNumber) {
        return QFilter.isNotNull("id");
    }
}
