/*
 * Runs a configured business operation on a set of bills as one flow node and publishes the
 * outcome as the node's output parameters. onApplicationInvoke first builds a BillOperateMessage,
 * taking the bill ids from the node's first input parameter and converting them to the bill's
 * primary-key type. It then calls OperationServiceHelper.executeOperate. The result is reduced to
 * status, successIds, errorIds and message for setOutputParams. Failures from the platform are
 * rethrown as KDBizException with localized text naming the bill and the operation.
 */
package kd.ai.gai.core.flow.biz.application;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.BillOperateAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.BillOperateMessage;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.flow.flow.core.Execution;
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

public class BillOperateNodeApplicationImpl extends AbstractParallelNodeApplication<BillOperateAction> {

    private static final Log log = LogFactory.getLog(BillOperateNodeApplicationImpl.class);

    public BillOperateNodeApplicationImpl(Context context, Flow service, BillOperateAction action) {
        super(context, service, action);
    }

    @Override
    protected void onApplicationInvoke(Execution e) {
        log.info("Bill Operate process run");
        BillOperateMessage message = buildBillOperateMessage(e);
        getLog(e).logInput("Bill Operate Message ", message);
        // The message must be built first because the id list is resolved and converted there, and
        // any bad input stops the node before the operation runs.
        opetateAction(message, e);
    }

    /**
     * 操作执行
     */
    private void opetateAction(BillOperateMessage message, Execution e) {
        Map<String, Object> dataMap = new HashMap<>();
        Object[] ids = message.getIds();
        // A null id array can also arrive from conversionIds when the primary key is neither a
        // long nor a varchar, so that case ends here too.
        if (ids == null || ids.length == 0) {
            throw new KDBizException(Errors.billOperateError(
                    ResManager.loadKDString("节点数据异常,业务单据ids为空,请检查数据来源。",
                            "BillOperateNodeApplication_8", "ai-gai-core", new Object[0])));
        }
        String bizBill = message.getBizBill();
        String bizOperate = message.getBizOperate();
        try {
            OperationResult operationResult = OperationServiceHelper.executeOperate(bizOperate,
                    bizBill, ids, OperateOption.create());
            boolean operateStatus = operationResult.isSuccess();
            int billCount = operationResult.getBillCount();
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            // Stays empty on success, which makes the errorIds output null below.
            Set<String> errorIds = Collections.EMPTY_SET;
            String msg;
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            if (operateStatus) {
                msg = ResManager.loadKDString("操作成功", "BillOperateNodeApplication_0", "ai-gai-core",
                        new Object[0]);
            } else {
                // Error ids come from the pk values of the error and validation infos, and the Set
                // removes duplicates. For example, three messages for bill 101 and one for bill
                // 102 give errorSize 2 but four detail lines.
                errorIds = allErrorOrValidateInfo.stream()
                        .map(operateInfo -> String.valueOf(operateInfo.getPkValue()))
                        .collect(Collectors.toSet());
                int errorSize = errorIds.size();
                String operateName = getOperateName(bizBill, bizOperate);
                // 异常信息
                StringBuilder errorMsg = new StringBuilder();
                // The summary is filled in the order operation name, total bill count, success
                // count, failure count.
                errorMsg.append(String.format(
                        ResManager.loadKDString("共%s%s条单据，成功%s条，失败%s条\n",
                                "BillOperateNodeApplication_1", "ai-gai-core", new Object[0]),
                        operateName, billCount, successPkIds.size(), errorSize));
                errorMsg.append(ResManager.loadKDString("失败单据详情：",
                        "BillOperateNodeApplication_2", "ai-gai-core", new Object[0]));
                // A failed result with no error info is reported as the submitted ids not
                // existing.
                if (allErrorOrValidateInfo.isEmpty()) {
                    errorMsg.append(ResManager.loadKDString(
                            "【" + Arrays.toString(ids) + "】业务单据ID数据不存在，请检查。",
                            "BillOperateNodeApplication_4", "ai-gai-core", new Object[0]));
                } else {
                    allErrorOrValidateInfo.forEach(
                            operateInfo -> errorMsg.append("\n").append(operateInfo.getMessage()));
                }
                msg = errorMsg.toString();
            }
            List<String> successIds = Collections.EMPTY_LIST;
            // Ids are turned into strings so the output has one element type whatever the
            // primary-key type is.
            if (Objects.nonNull(successPkIds) && !successPkIds.isEmpty()) {
                successIds = successPkIds.stream().map(Object::toString).collect(Collectors.toList());
            }
            dataMap.put("status", operateStatus);
            dataMap.put("successIds", successIds);
            // Null rather than an empty array signals that no bill failed.
            dataMap.put("errorIds", errorIds.isEmpty() ? null : errorIds.toArray());
            dataMap.put("message", msg);
            setOutputParams(e, dataMap);
        } catch (Exception ex) {
            log.error("Bill Operate error msg:{}", ex.getMessage(), ex);
            // Only platform exceptions are rewrapped with bill and operation names. Any other
            // exception is rethrown unchanged after being logged.
            if (ex instanceof KDException) {
                String billName = MetadataServiceHelper.getDataEntityType(bizBill)
                        .getDisplayName().getLocaleValue();
                String operateName = getOperateName(bizBill, bizOperate);
                // Shows "name(key)" when the operation has a display name and the bare key
                // otherwise.
                operateName = StringUtils.isEmpty(operateName) ? bizOperate
                        : String.format("%s(%s)", operateName, bizOperate);
                ErrorCode errorCode = Errors.billOperateError(String.format(ResManager.loadKDString(
                        "业务单据【%s(%s)】,业务操作【%s】执行异常，请联系业务方检查,异常信息：%s",
                        "BillOperateNodeApplication_7", "ai-gai-core", new Object[0]), billName,
                        bizBill, operateName, ex.getMessage()));
                throw new KDBizException(errorCode);
            }
            throw ex;
        }
    }

    /**
     * 获取单据操作名称
     */
    @Nullable
    private static String getOperateName(String bizBill, String bizOperate) {
        // Searches the bill's operation metadata for the first entry whose "key" equals
        // bizOperate. The method returns null when no entry matches.
        Map<String, Object> billOperate = EntityMetadataCache.getDataEntityOperate(bizBill)
                .stream().filter(op -> bizOperate.equals(op.get("key"))).findFirst().orElse(null);
        String operateName = null;
        if (billOperate != null) {
            // The "name" entry is a locale map, and it is reduced to the text for the current
            // locale.
            operateName = LocaleString.fromMap((Map) billOperate.get("name")).getLocaleValue();
        }
        return operateName;
    }

    public BillOperateMessage buildBillOperateMessage(Execution e) {
        BillOperateMessage message = new BillOperateMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(gaiFlow.getId());
        message.setNodeId(action.getId());
        message.setBizBill(action.getBizBill());
        message.setBizOperate(action.getBizOperate());
        Object[] billIdList = getBillIdList(action, e);
        message.setIds(billIdList);
        return message;
    }

    private Object[] getBillIdList(BillOperateAction action, Execution e) {
        try {
            String bizBill = action.getBizBill();
            List<ParamDefinition> inputParams = action.getInputParams();
            // Only the first input parameter is read as the id list. A value that is not a
            // List<String> fails here or during conversion and becomes the format error below.
            ParamDefinition idParam = inputParams.get(0);
            List<String> ids = (List<String>) getParamManager().getParamValue(e, action, idParam);
            return conversionIds(ids, bizBill);
        } catch (Exception ex) {
            // Errors raised by conversionIds already carry a specific message, so they pass
            // through without being replaced.
            if (ex instanceof KDBizException) {
                throw ex;
            }
            log.error("bill operate ids input error :{}", ex.getMessage(), ex);
            throw new KDBizException(Errors.billOperateError(
                    ResManager.loadKDString("业务单据ids数据格式错误,请检查节点入参【ids】配置",
                            "BillOperateNodeApplication_3", "ai-gai-core", new Object[0])));
        }
    }

    /**
     * 转换Ids
     */
    private static Object[] conversionIds(List<String> idList, String bizBill) {
        if (idList == null || idList.isEmpty()) {
            throw new KDBizException(Errors.billOperateError(
                    ResManager.loadKDString("业务单据ID不能为空",
                            "BillOperateNodeApplication_5", "ai-gai-core", new Object[0])));
        }
        // The primary-key property decides the element type handed to the operation service.
        BillEntityType dataEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(bizBill);
        ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
        try {
            if (primaryKey instanceof LongProp) {
                // Each string is parsed to a long, so "1001" becomes 1001L. "abc" throws
                // NumberFormatException, which is reported as a conversion error listing the whole
                // input as JSON.
                return idList.stream().map(Long::parseLong).toArray();
            } else if (primaryKey instanceof VarcharProp) {
                return idList.stream().map(String::valueOf).toArray();
            }
        } catch (Exception ex) {
            ErrorCode errorCode = Errors.billIdConvertionError(String.format(
                    ResManager.loadKDString("数据：%s,异常信息：%s",
                            "BillOperateNodeApplication_6", "ai-gai-core", new Object[0]),
                    JsonUtil.toJson(idList), ex.getMessage()));
            log.error("bill operate conversion ids error :{}", JsonUtil.toJson(errorCode), ex);
            throw new KDBizException(errorCode);
        }
        // Reached for any other primary-key type, and the caller's empty-ids check then rejects
        // the request.
        return null;
    }

}
