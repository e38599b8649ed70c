// Stand-in of the host platform API (kd.bos): list permission filters, answered from the store. The one rule here
// is the organisation rule: a user sees the rows of an entity with an "org" reference only for the organisations
// of his departments (host entity bos_user, entry entryentity, field dpt). An entity without "org", or a call
// without the organisation part, gets no filter.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;

public class PermissionFilterUtil {

    /** [org in (the user's department orgs)] for an entity with an "org" reference when includeOrg; else no filter. */
    public static List<QFilter> getListPermissionFilters(MainEntityType entityType, boolean includeOrg, String appId,
                                                         Object listFilter, UserService userService) {
        List<QFilter> filters = new ArrayList<>();
        if (!includeOrg || !(entityType.getProperties().get("org") instanceof BasedataProp)) {
            return filters;
        }
        Set<Long> orgs = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "entryentity.dpt",
                new QFilter[]{new QFilter("id", "=", RequestContext.get().getCurrUserId())})) {
            long org = row.getLong("entryentity.dpt");
            if (org != 0L) {
                orgs.add(org);
            }
        }
        filters.add(new QFilter("org", "in", orgs));
        return filters;
    }
}
