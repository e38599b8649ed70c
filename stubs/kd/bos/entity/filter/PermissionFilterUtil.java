// Stand-in of the host platform API (kd.bos): list permission filters. There is no permission system here,
// so no filter restricts a list: the answer is an empty list.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

public class PermissionFilterUtil {

    public static List<QFilter> getListPermissionFilters(MainEntityType entityType, boolean includeOrg, String appId,
                                                         Object listFilter, UserService userService) {
        return new ArrayList<>();
    }
}
