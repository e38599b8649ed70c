// Stand-in of the host platform API (kd.bos): saves entity objects (insert or update, entries replaced).
package kd.bos.servicehelper.operation;

import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    /** Saves the objects as they are (an empty createtime/modifytime gets the time of saving); rows without an id get
     *  one. Returns the saved objects. */
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        Date now = new Date();
        for (DynamicObject o : dataEntities == null ? new DynamicObject[0] : dataEntities) {
            for (String p : new String[]{"createtime", "modifytime"}) {
                if (o != null && o.containsProperty(p) && o.getDate(p) == null) {
                    o.set(p, now);
                }
            }
        }
        return ORM.create().save(dataEntities);
    }

    /** Updates stored rows; an object that was not loaded (e.g. new, with the id of a stored row) changes only the
     *  properties set on it. */
    public static void update(DynamicObject dataEntity) {
        ORM.create().update(new DynamicObject[]{dataEntity});
    }

    public static void update(DynamicObject[] dataEntities) {
        ORM.create().update(dataEntities);
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return saveOperate("save", entityName, dataEntities, option);
    }

    public static OperationResult saveOperate(String operationKey, String entityName, DynamicObject[] dataEntities) {
        return saveOperate(operationKey, entityName, dataEntities, OperateOption.create());
    }

    /** The save operation: fills creator/createtime (when empty) and modifier/modifytime where the entity has them,
     *  saves each object and reports the saved ids; a failing object is reported as an error. */
    public static OperationResult saveOperate(String operationKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        if (dataEntities == null) {
            return result;
        }
        for (DynamicObject o : dataEntities) {
            try {
                stamp(o);
                ORM.create().save(new DynamicObject[]{o});
                result.getSuccessPkIds().add(o.getPkValue());
                result.setBillCount(result.getBillCount() + 1);
            } catch (RuntimeException e) {
                result.addError(o.getPkValue(), e.getMessage());
            }
        }
        if (result.isSuccess()) {
            result.setMessage("");
        }
        return result;
    }

    static void stamp(DynamicObject o) {
        long user = currentUserId();
        Date now = new Date();
        if (o.containsProperty("creator") && user != 0L
                && (o.getDynamicObjectType().getProperty("creator") instanceof kd.bos.entity.property.BasedataProp
                        ? o.getLong("creator_id") : o.getLong("creator")) == 0L) {
            o.set("creator", user);
        }
        if (o.containsProperty("createtime") && o.getDate("createtime") == null) {
            o.set("createtime", now);
        }
        if (o.containsProperty("modifier") && user != 0L) {
            o.set("modifier", user);
        }
        if (o.containsProperty("modifytime")) {
            o.set("modifytime", now);
        }
    }

    private static long currentUserId() {
        try {
            kd.bos.context.RequestContext rc = kd.bos.context.RequestContext.get();
            return rc == null ? 0L : rc.getCurrUserId();
        } catch (RuntimeException e) {
            return 0L;
        }
    }
}
