// Stand-in of the host platform API (kd.bos): push without a conversion-rule engine: one new target bill per
// selected source row, with the values of the same-named fields (entries: same-named entries, row by row).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ConvertServiceHelper {
    private static final java.util.Set<String> NOT_COPIED = new java.util.HashSet<>(java.util.Arrays.asList(
            "id", "billno", "billstatus", "creator", "createtime", "modifier", "modifytime", "auditor", "auditdate"));

    private ConvertServiceHelper() {
    }

    /** Creates and saves the target bills (billstatus A and a new billno where the target has them). */
    public static ConvertOperationResult pushAndSave(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        result.setSourceEntityNumber(args.getSourceEntityNumber());
        result.setTargetEntityNumber(args.getTargetEntityNumber());
        MainEntityType sourceType = MetadataServiceHelper.getDataEntityType(args.getSourceEntityNumber());
        MainEntityType targetType = MetadataServiceHelper.getDataEntityType(args.getTargetEntityNumber());
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            ids.add(row.getPrimaryKeyValue());
        }
        // Only each selected row's bill key is used, so the whole source bill is copied even when
        // only some of its entry rows were selected; the real push can carry over just the
        // selected entry rows.
        DynamicObject[] sources = BusinessDataServiceHelper.load(ids.toArray(), sourceType);
        if (sources.length == 0) {
            result.setSuccess(false);
            result.setMessage("No source bill of " + args.getSourceEntityNumber() + " found for " + ids);
            return result;
        }
        List<DynamicObject> targets = new ArrayList<>();
        for (DynamicObject source : sources) {
            DynamicObject target = new DynamicObject(targetType);
            copy(source, target);
            if (target.containsProperty("billstatus")) {
                target.set("billstatus", "A");
            }
            if (target.containsProperty("billno") && (target.getString("billno") == null || target.getString("billno").isEmpty())) {
                target.set("billno", CodeRuleServiceHelper.getNumber(targetType.getName(), target, null));
            }
            targets.add(target);
        }
        // No link between source and target bills is recorded here, whereas the real push keeps
        // one so that a target bill can be traced back to its source.
        OperationResult saved = SaveServiceHelper.saveOperate("save", targetType.getName(), targets.toArray(new DynamicObject[0]));
        result.getTargetBillIds().addAll(saved.getSuccessPkIds());
        result.setSuccess(saved.isSuccess());
        StringBuilder msg = new StringBuilder();
        for (IOperateInfo info : saved.getAllErrorOrValidateInfo()) {
            msg.append(msg.length() == 0 ? "" : "; ").append(info.getMessage());
        }
        result.setMessage(msg.toString());
        return result;
    }

    private static void copy(DynamicObject from, DynamicObject to) {
        DynamicObjectType fromType = from.getDynamicObjectType();
        for (IDataEntityProperty p : to.getDynamicObjectType().getProperties()) {
            IDataEntityProperty sp = fromType.getProperties().get(p.getName());
            if (sp == null || NOT_COPIED.contains(p.getName().toLowerCase()) || "seq".equalsIgnoreCase(p.getName())) {
                continue;
            }
            if (p instanceof EntryProp) {
                if (!(sp instanceof EntryProp)) {
                    continue;
                }
                DynamicObjectCollection rows = to.getDynamicObjectCollection(p.getName());
                for (DynamicObject fromRow : from.getDynamicObjectCollection(sp.getName())) {
                    copy(fromRow, rows.addNew());
                }
            } else if (p instanceof MulBasedataProp) {
                List<Object> refIds = new ArrayList<>();
                for (DynamicObject r : from.getDynamicObjectCollection(sp.getName())) {
                    refIds.add(r.get("fbasedataid_id"));
                }
                to.set(p.getName(), refIds);
            } else if (!(sp instanceof EntryProp) && !(sp instanceof MulBasedataProp)) {
                to.set(p.getName(), sp instanceof kd.bos.entity.property.BasedataProp ? from.get(sp.getName() + "_id") : from.get(sp.getName()));
            }
        }
    }
}
