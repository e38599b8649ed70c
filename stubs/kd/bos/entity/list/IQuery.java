// Stand-in of the host platform API (kd.bos): list queries; getChildsId reads the group entity's rows.
package kd.bos.entity.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.GroupProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public interface IQuery {
    /** The ids of the rows of the group entity below the given long number (longnumber starts with it, itself excluded). */
    default List<String> getChildsId(GroupProp groupProp, String longNumber) {
        List<String> ids = new ArrayList<>();
        if (longNumber == null || longNumber.isEmpty()) {
            return ids;
        }
        QFilter f = new QFilter("longnumber", "like", longNumber.replace("%", "") + "%").and("longnumber", "!=", longNumber);
        for (DynamicObject row : QueryServiceHelper.query(groupProp.getBaseEntityId(), "id", f.toArray())) {
            ids.add(row.getString("id"));
        }
        return ids;
    }
}
