/*
 * Loads a flow operation record by id from the cache and maps it into an Operation. The Operation
 * holds the plug-in class, the action, the business app, the server or client side, and the input
 * and output variable lists that vars builds from two entry collections. No state is kept between
 * calls.
 */
package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.dto.Operation;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.enuz.OperationType;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Java plug-in operations of the flows, read from their records (gai_operation).
 */
public class OperationService {

    private static final String PROPERTY_NUMBER = "number";

    private OperationService() {
    }

    /**
     * The operation of the record with this id, or null when there is none: the plug-in class
     * (servicename) and its action, the business app it runs in (app: its number is the app id the
     * plug-in is invoked under, its id the business app id), server or client side (operationtype
     * 0 or 1) and its input and output variables.
     */
    public static Operation getOperationById(long id) {
        // An id of 0 returns null without touching the cache, so an unset operation reference
        // never triggers a load.
        DynamicObject obj = id == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(id, GaiFormIdEnum.GAI_OPERATION.getId());
        if (obj == null) {
            return null;
        }
        Operation operation = new Operation();
        operation.setServiceName(obj.getString(Constant.CustomOperation.KEY_SERVICENAME));
        operation.setAction(obj.getString(Constant.CustomOperation.KEY_ACTION));
        DynamicObject app = obj.getDynamicObject(Constant.CustomOperation.KEY_APP);
        // A record without an app leaves both the business app id and the app id null.
        operation.setBizAppId(app == null ? null : String.valueOf(app.getPkValue()));
        operation.setAppid(app == null ? null : app.getString(PROPERTY_NUMBER));
        String type = obj.getString(Constant.CustomOperation.KEY_OPERATION);
        // An empty operationtype falls back to the server side. Otherwise the trimmed text is
        // parsed, so " 1 " gives OperationType.valueOf(1), and text that is not a number throws
        // NumberFormatException.
        operation.setOperationType(StringUtils.isEmpty(type) ? OperationType.Server : OperationType.valueOf(Integer.parseInt(type.trim())));
        operation.setInputVarList(vars(obj, Constant.Operation.KEY_ENTRYENTITY_INPUT, Constant.Operation.KEY_INPUT_NAME,
                Constant.Operation.KEY_INPUT_TYPE, Constant.Operation.KEY_INPUT_DESC));
        operation.setOutputVarList(vars(obj, Constant.Operation.KEY_ENTRYENTITY_OUTPUT, Constant.Operation.KEY_OUTPUT_NAME,
                Constant.Operation.KEY_OUTPUT_TYPE, Constant.Operation.KEY_OUTPUT_DESC));
        return operation;
    }

    /**
     * Builds one Var per entry row, in row order, taking name, type and description from the given
     * property keys. A record without that collection gives an empty list, never null.
     */
    private static List<Var> vars(DynamicObject obj, String entry, String nameKey, String typeKey, String descKey) {
        List<Var> vars = new ArrayList<>();
        DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
        if (rows != null) {
            for (DynamicObject row : rows) {
                vars.add(new Var(row.getString(nameKey), row.getString(typeKey), row.getString(descKey)));
            }
        }
        return vars;
    }
}
