/*
 * Runs a configured business operation on a set of bill records as one flow node. invoke builds a
 * BillOperateMessage holding the bill type, operation key and ids, where getBillIdList reads the
 * ids from a literal JSON array or from an upstream node's variable. conversionIds then converts
 * them to the bill's primary key type. The operation result becomes four node properties (status,
 * successIds, errorIds, message), which are also written to the trace log and cached for the
 * debugger. initExecEnv runs before anything else, and parallelIndex selects which parallel task's
 * variable value is read.
 */
package kd.ai.gai.core.flow.application;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.BillOperateAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.BillOperateMessage;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

import org.jetbrains.annotations.Nullable;

public class BillOperateNodeApplication extends BaseNodeApplication implements Application, DebuggerAction {
    private static final Log log = LogFactory.getLog(BillOperateNodeApplication.class);
    private Context context;
    private Flow gaiFlow;
    private BillOperateAction action;

    //并行任务中的第几个任务
    private int parallelIndex;


    public BillOperateNodeApplication(Context context, Flow gaiFlow, BillOperateAction action,int parallelIndex) {
        this.context = context;
        this.gaiFlow = gaiFlow;
        this.action = action;
        this.parallelIndex = parallelIndex;
    }

    @Override
    public void onAttachBreakpoint() {

    }

    @Override
    public void onDetachBreakpoint() {

    }

    @Override
    public void compile(VariableScope variableScope) {

    }

    @Override
    public void invoke(Execution e) {
        long start =System.currentTimeMillis();
        log.info("Bill Operate process run");
        initExecEnv(context,action,gaiFlow, e);

        // The message is built per invocation because the ids can come from an upstream node's
        // output at run time.
        BillOperateMessage message = buildBillOperateMessage(context, gaiFlow, action, e,parallelIndex);
        Map<String, Object> dataMap = new HashMap<>();
        Object[] ids = message.getIds();
        // Null ids means there is no input mapping, or the primary key type is neither long nor
        // varchar; the node fails here rather than running the operation on nothing.
        if (ids == null || ids.length == 0) {
            throw new KDBizException(Errors.billOperateError(ResManager.loadKDString("节点数据异常,业务单据ids为空,请检查数据来源。", "BillOperateNodeApplication_8", "ai-gai-core", new Object[0])));
        }
        String bizBill = message.getBizBill();
        String bizOperate = message.getBizOperate();
        try {
            // Per-bill failures are read back from the result below, and exceptions thrown by the
            // call go to the catch block.
            OperationResult operationResult = OperationServiceHelper.executeOperate(bizOperate, bizBill, ids, OperateOption.create());
            boolean operateStatus = operationResult.isSuccess();
            int billCount = operationResult.getBillCount();
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            Set<String> errorIds = Collections.emptySet();
            String msg;
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            if (operateStatus) {
                msg = ResManager.loadKDString("操作成功", "BillOperateNodeApplication_0", "ai-gai-core");
            } else {
                // Failed ids are the stringified primary keys from every error or validation
                // entry, collected into a set so a bill with several messages counts once. With 5
                // bills, 3 successes and four messages about two bills, errorSize is 2 and all
                // four messages are listed.
                errorIds = allErrorOrValidateInfo.stream().map(operateInfo -> String.valueOf(operateInfo.getPkValue()))
                        .collect(Collectors.toSet());
                int errorSize = errorIds.size();
                String operateName = getOperateName(bizBill, bizOperate);
                StringBuilder errorMsg = new StringBuilder();
                // Placeholders are filled in this order: operation name (null when getOperateName
                // finds no match), total bill count, success count, failure count.
                errorMsg.append(String.format(ResManager.loadKDString("共%s%s条单据，成功%s条，失败%s条\n", "BillOperateNodeApplication_1", "ai-gai-core"), operateName, billCount, successPkIds.size(), errorSize));
                errorMsg.append(ResManager.loadKDString("失败单据详情：", "BillOperateNodeApplication_2", "ai-gai-core"));
                allErrorOrValidateInfo.forEach(operateInfo -> {
                    errorMsg.append("\n").append(operateInfo.getMessage());
                });
                msg = errorMsg.toString();
            }
            // The empty default keeps the successIds property non-null when nothing succeeded.
            List<String> successIds = Collections.emptyList();
            if (successPkIds != null && !successPkIds.isEmpty()) {
                successIds = successPkIds.stream().map(Object::toString).collect(Collectors.toList());
            }
            dataMap.put("status", operateStatus);
            dataMap.put("successIds", successIds);
            dataMap.put("errorIds", errorIds);
            dataMap.put("message", msg);
            // Stored under this node's id, which lets later nodes map status, successIds, errorIds
            // or message as their inputs.
            FlowUtils.setNodeProperties(e, action.getId(), dataMap);

            // The node name is taken from the execution's definition title before tracing, so the
            // trace entry carries the title shown in the flow.
            action.setName(e.getDefine().getTitle());
            saveTraceLog(context,gaiFlow,action,message,start,convertTraceLog(dataMap));
            cacheDebugVarValue(context, gaiFlow, action.getId(), e);
        } catch(Exception ex) {
            log.error("Bill Operate error msg:{}",ex.getMessage(),ex);
            if (ex instanceof KDException) {
                //业务异常，包装单据和操作信息后抛出
                String billName = MetadataServiceHelper.getDataEntityType(bizBill).getDisplayName().getLocaleValue();
                String operateName = getOperateName(bizBill,bizOperate);
                operateName = StringUtils.isEmpty(operateName) ? bizOperate :String.format("%s(%s)",operateName,bizOperate);
                ErrorCode errorCode = Errors.billOperateError(String.format(ResManager.loadKDString("业务单据【%s(%s)】,业务操作【%s】执行异常，请联系业务方检查,异常信息：%s", "BillOperateNodeApplication_7", "ai-gai-core"), billName, bizBill, operateName, ex.getMessage()));
                throw new KDBizException(errorCode);
            } else {
                //系统抛出异常，上抛
                throw ex;
            }
        }
    }

    /**
     * Scans the bill's operation metadata for the first entry whose "key" equals bizOperate and
     * returns its localized name, or null when none matches.
     */
    @Nullable
    private static String getOperateName(String bizBill, String bizOperate) {
        Map<String, Object> billOperate = EntityMetadataCache.getDataEntityOperate(bizBill).stream().filter(op -> bizOperate.equals(op.get("key"))).findFirst().orElse(null);
        String operateName = null;
        if (billOperate != null) {
            LocaleString name = LocaleString.fromMap((Map<String, String>) billOperate.get("name"));
            operateName = name.getLocaleValue();
        }
        return operateName;
    }

    /**
     * Copies the session, flow, node, bill and operation identifiers from the action, then
     * resolves the ids for this parallel task.
     */
    public BillOperateMessage buildBillOperateMessage(Context context, Flow flow, BillOperateAction action, Execution e, int parallelIndex) {
        BillOperateMessage message = new BillOperateMessage();

        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(flow.getId());
        message.setNodeId(action.getId());
        message.setBizBill(action.getBizBill());
        message.setBizOperate(action.getBizOperate());

        Object[] billIdList = getBillIdList(context, action, e, parallelIndex);
        message.setIds(billIdList);
        return message;
    }

    private Object[] getBillIdList(Context context, BillOperateAction action, Execution e, int parallelIndex) {
        String bizBill = action.getBizBill();
        // Only the first input variable, and below only the first in-param mapping, is used as the
        // id source.
        Var var = action.getInputVarList().get(0);
        if (var != null && var.isInput()) {
            String input = var.getValue();
            try {
                // A literal input must be a JSON string array such as ["1001","1002"]; a JSON null
                // yields null and conversionIds rejects it.
                String[] ids = JsonUtil.fromJson(input, String[].class);
                return conversionIds(ids == null ? null : Arrays.asList(ids), bizBill);
            } catch(Exception ex) {
                // Conversion errors already carry their own message, so only other parse failures
                // are reported as a format error of the ids input.
                if (ex instanceof KDBizException) {
                    throw ex;
                }
                log.error("bill operate ids input error :{}",ex.getMessage(),ex);
                throw new KDBizException(Errors.billOperateError(ResManager.loadKDString("业务单据ids数据格式错误,请检查节点入参【ids】配置", "BillOperateNodeApplication_3", "ai-gai-core", new Object[0])));
            }
        } else {
            List<VarMapper> inParamMap = action.getInParamMap();
            if (inParamMap != null && !inParamMap.isEmpty()) {
                // The bill type is needed to find the primary key type before the upstream ids can
                // be converted.
                if (StringUtils.isEmpty(bizBill)) {
                    throw new KDBizException(Errors.billOperateError(ResManager.loadKDString("业务单据不能为空", "BillOperateNodeApplication_4", "ai-gai-core", new Object[0])));
                }
                VarMapper inParam = action.getInParamMap().get(0);
                String propertyName = FlowUtils.getPropertyName(inParam.getOutNodeId(), inParam.getOutVarName());
                List<String> idList = (List)FlowUtils.getVarValue(context, propertyName, e,VarFieldType.ARRAY_STRING,parallelIndex);
                Object[] convertedIds = conversionIds(idList, bizBill);
                // A null conversion (unsupported key type) falls through to the null return, which
                // invoke rejects.
                if (convertedIds != null) {
                    return convertedIds;
                }
            }
            return null;
        }
    }

    /**
     * Converts string ids to the bill's primary key type. An empty or null list is rejected, and
     * any parse failure is reported with the whole id list as JSON.
     */
    private static Object[] conversionIds(List<String> idList, String bizBill) {
        if (idList != null && !idList.isEmpty()) {
            BillEntityType dataEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(bizBill);
            ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();

            try {
                if (primaryKey instanceof LongProp) {
                    // ["1001","1002"] becomes Long values 1001 and 1002; a value such as "abc"
                    // makes parseLong throw, which becomes a billIdConvertionError.
                    Object[] longIdList = idList.stream().map(Long::parseLong).toArray();
                    return longIdList;
                }
                if (primaryKey instanceof VarcharProp) {
                    Object[] stringIdList = idList.stream().map(String::valueOf).toArray();
                    return stringIdList;
                }
                // Any other key type returns null, which the callers treat as no ids.
                return null;
            } catch (Exception ex) {
                ErrorCode errorCode = Errors.billIdConvertionError(String.format(ResManager.loadKDString("数据：%s,异常信息：%s", "BillOperateNodeApplication_6", "ai-gai-core"), JsonUtil.toJson(idList),ex.getMessage()));
                log.error("bill operate conversion ids error :{}",JsonUtil.toJson(errorCode),ex);
                throw new KDBizException(errorCode);
            }
        } else {
            throw new KDBizException(Errors.billOperateError(ResManager.loadKDString("业务单据ID不能为空", "BillOperateNodeApplication_5", "ai-gai-core", new Object[0])));
        }
    }

    /**
     * Serializes each value to JSON text for the trace log, so true becomes "true" and a list
     * ["1"] becomes "[\"1\"]"; a null map gives an empty map.
     */
    public static Map<String,String> convertTraceLog(Map<String,Object> originalMap) {
        if (originalMap == null) {
            return new HashMap<>();
        } else {
            return originalMap.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, entry -> JsonUtil.toJson(entry.getValue())));
        }
    }
}
