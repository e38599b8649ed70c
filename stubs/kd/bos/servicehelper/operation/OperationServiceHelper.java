// Stand-in of the host platform API (kd.bos): runs an operation on entity rows with its plain effect.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

/**
 * Effects: save saves; delete deletes; submit/unsubmit/audit/unaudit set billstatus (or, without it, status) to
 * B/A/C/A; enable/disable set enable 1/0 (entities with enable); any other operation succeeds without a change.
 * Objects not stored yet are saved. Ids that match no row are reported as errors.
 */
public class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] idsOrObjects) {
        return executeOperate(operationKey, entityName, idsOrObjects, OperateOption.create());
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] idsOrObjects, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        String op = operationKey == null ? "" : operationKey.toLowerCase(Locale.ROOT);
        OperationResult result = new OperationResult();
        List<DynamicObject> objects = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        if (idsOrObjects != null) {
            for (Object o : idsOrObjects) {
                if (o instanceof DynamicObject) {
                    objects.add((DynamicObject) o);
                } else if (o != null) {
                    ids.add(o);
                }
            }
        }
        if (!ids.isEmpty()) {
            DynamicObject[] loaded = ORM.create().load(ids.toArray(), type);
            List<Object> found = new ArrayList<>();
            for (DynamicObject o : loaded) {
                objects.add(o);
                found.add(String.valueOf(o.getPkValue()));
            }
            for (Object id : ids) {
                if (!found.contains(String.valueOf(id))) {
                    result.addError(id, "The data of " + entityName + " with id " + id + " does not exist.");
                }
            }
        }
        // No operation validators or plugins run in this stub, so audit sets C and delete removes
        // the row whatever its current status; the real operation service first runs the
        // operation's configured validators and plugins, which can reject a bill.
        for (DynamicObject o : objects) {
            try {
                if ("delete".equals(op)) {
                    ORM.create().delete(type, new Object[]{o.getPkValue()});
                } else {
                    String status = "submit".equals(op) ? "B" : "audit".equals(op) ? "C"
                            : ("unsubmit".equals(op) || "unaudit".equals(op)) ? "A" : null;
                    String enable = "enable".equals(op) ? "1" : "disable".equals(op) ? "0" : null;
                    boolean change = "save".equals(op) || !o.getDataEntityState().getFromDatabase();
                    String statusField = o.containsProperty("billstatus") ? "billstatus" : o.containsProperty("status") ? "status" : null;
                    if (status != null && statusField != null) {
                        o.set(statusField, status);
                        change = true;
                    }
                    if (enable != null && o.containsProperty("enable")) {
                        o.set("enable", enable);
                        change = true;
                    }
                    if (change) {
                        SaveServiceHelper.stamp(o);
                        ORM.create().save(new DynamicObject[]{o});
                    }
                }
                result.getSuccessPkIds().add(o.getPkValue());
                result.setBillCount(result.getBillCount() + 1);
            } catch (RuntimeException e) {
                result.addError(o.getPkValue(), e.getMessage());
            }
        }
        return result;
    }
}
