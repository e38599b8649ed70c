/*
 * Batch node. On invoke it works out how many items to process, publishes their indexes as
 * BatchIndexArray and caches its own log id. For each item, the block child node fires
 * EVENT_SET_VARIABLES, which picks the item at BatchIndex from each array input and opens a child
 * log under the cached parent id. The same child then fires EVENT_SET_OUTPUT, which collects that
 * item's outputs and saves the child log. When the batch node itself completes, the cached log id
 * is cleared. These steps share state through the session cache key built from the flow id and the
 * batch node id.
 */
package kd.ai.gai.core.flow.biz.application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.BatchAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.flow.biz.IFlowNodeLog;
import kd.ai.gai.core.flow.build.VariableBuilderFactory;
import kd.ai.gai.core.flow.build.impl.BatchProcessNodeBuilderFactory;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.trace.entity.FlowNodeLog;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.flow.flow.core.Event;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 批量处理节点实现类
 */
public class BatchProcessNodeApplicationImpl extends AbstractNodeApplication<BatchAction> {

    private static final Log logger = LogFactory.getLog(BatchProcessNodeApplicationImpl.class);

    public BatchProcessNodeApplicationImpl(Context context, Flow gaiFlow, BatchAction action) {
        super(context, gaiFlow, action);
    }

    @Override
    protected void onApplicationInvoke(Execution e) {

        // -1 means no list input has been seen yet; inputs whose values are not lists do not
        // affect the count.
        int minArraySize = -1;
        List<ParamDefinition> inputParamDef = action.getBatchInputParams();
        for (ParamDefinition paramDefinition : inputParamDef) {
            Object value = getParamManager().getParamValue(e, action, paramDefinition);
            if (value instanceof List) {
                List<Object> listValue = (List<Object>) value;
                if (minArraySize == -1) {
                    minArraySize = listValue.size();
                } else {
                    minArraySize = Math.min(minArraySize, listValue.size());
                }
            }

        }
        // 实际数组大小 与 批量处理上限值相比
        minArraySize = Math.min(Math.max(minArraySize, 0), action.getBatchLimit());
        List<Integer> batchIndexList = new ArrayList<>(minArraySize);
        for (int i = 0; i < minArraySize; i++) {
            batchIndexList.add(i);
        }
        // The indexes 0 to n-1 are stored as the node's BatchIndexArray input.
        getParamManager().setParamValue(e, action.getId(), "BatchIndexArray", ParamDirection.INPUT, batchIndexList);
        IFlowNodeLog batchLog = getLog(e);
        // The batch log id is cached so that each item's child log can be parented under it; this
        // relies on getLog returning a FlowNodeLog.
        FlowCacheData.putCache(context.getChatSessionId(), getBacthLogIdCacheKey(e), ((FlowNodeLog) batchLog).getId());

    }

    private String getBacthLogIdCacheKey(Execution e) {
        // Example: flow "f1" and node 7 give the key "FlowNodeLogId-f1-7".
        return String.format("FlowNodeLogId-%s-%s", e.getRuntime().getFlow().getId(), action.getId());
    }

    @Override
    protected void onListenerEvent(Execution e, Event event) {
        // 在批量包裹节点的 block 子节点中初始化变量
        if (e.getDefine().getId().equals(BatchProcessNodeBuilderFactory.getBacthProcessBlockNodeId(action.getId()))
                && event == BatchProcessNodeBuilderFactory.EVENT_SET_VARIABLES) {
            setBatchItemVariables(e);
        }
        // 在批量包裹节点的 block 子节点中读取输出值
        if (e.getDefine().getId().equals(BatchProcessNodeBuilderFactory.getBacthProcessBlockNodeId(action.getId())) && event == BatchProcessNodeBuilderFactory.EVENT_SET_OUTPUT) {
            setBatchOutPutItemVariables(e);
        }
        // 在批量包裹节点的节点完成事件中清理缓存
        if (e.getDefine().getId().equals(String.valueOf(action.getId())) && event == Event.ON_COMPLETED) {
            FlowCacheData.clearCache(context.getChatSessionId(), getBacthLogIdCacheKey(e));
        }

    }

    private void setBatchOutPutItemVariables(Execution e) {
        List<ParamDefinition> outputParamDefList = action.getBatchOutputParams();
        Map<String, Object> mapParams = new LinkedHashMap<>(outputParamDefList.size());
        // 非并行模式
        if (!(action instanceof ParallelAction)) {
            // In sequential mode an output list is required; an empty output definition list
            // throws.
            if (outputParamDefList.isEmpty()) {
                throw new KDBizException(Errors.nodeExecuteError(action.getName(), "批量调用模式必须设置输出参数【outputList】。"));
            }
            for (ParamDefinition paramDefinition : outputParamDefList) {
                // 非批量输出参数，跳过
                if (!paramDefinition.getName().equals("outputList")) {
                    continue;
                }
                if (!(paramDefinition instanceof ArrayParamDefinition)) {
                    break;
                }
                ArrayParamDefinition outputListParamDef = (ArrayParamDefinition) paramDefinition;
                // The item definition is cast to ObjectParamDefinition, and each of its properties
                // is read into one map that becomes this item's output variable.
                ObjectParamDefinition itemParamDef = (ObjectParamDefinition) outputListParamDef.getItemDefinition();
                Map<String, Object> itemValueMap = new HashMap<>(itemParamDef.getProperties().size());
                for (ParamDefinition property : itemParamDef.getProperties()) {
                    Object propertyValue = getParamManager().getParamValue(e, action, property);
                    itemValueMap.put(property.getName(), propertyValue);
                }
                // 批量处理中，单个批量输出 参数变量
                String outItemParamName = VariableBuilderFactory.getArrayItemParamName(outputListParamDef);
                getParamManager().setParamValue(e, action.getId(), outItemParamName, ParamDirection.OUTPUT, itemValueMap);
                mapParams.put(outItemParamName, itemValueMap);

                break;
            }
        }
        // 并行模式
        else {
            // In parallel mode, each array output reads the value at its reference path; a null
            // value is not set as a variable but is still logged as null.
            for (ParamDefinition paramDefinition : outputParamDefList) {
                if (!(paramDefinition instanceof ArrayParamDefinition)) {
                    continue;
                }
                ArrayParamDefinition arrayParamDefinition = (ArrayParamDefinition) paramDefinition;
                Object refValue = getParamManager().getParamValueByPath(e, paramDefinition.getReferencePath());
                // 批量处理中，单个批量输出 参数变量
                String outItemParamName = VariableBuilderFactory.getArrayItemParamName(arrayParamDefinition);
                if (refValue != null) {
                    getParamManager().setParamValue(e, action.getId(), outItemParamName, ParamDirection.OUTPUT, refValue);
                }

                mapParams.put(outItemParamName, refValue);

            }
        }
        // 更新 出参 到日志中
        FlowNodeLog batchIndexLog = (FlowNodeLog) getLog(e);
        batchIndexLog.logOutputParams(mapParams);
        batchIndexLog.logEnd(new Result(Errors.OK));
        TraceUtil.saveFlowLog((FlowNodeLog) getLog(e));

    }

    private void setBatchItemVariables(Execution e) {

        List<ParamDefinition> inputParamDef = action.getBatchInputParams();
        // The current item index is read from the BatchIndex input and must be a non-null Integer
        // for the unboxing cast.
        int batchIndex = (int) getParamManager().getParamValue(e, action.getId(), "BatchIndex", ParamDirection.INPUT);
        Map<String, Object> mapParams = new LinkedHashMap<>(inputParamDef.size());
        for (ParamDefinition paramDefinition : inputParamDef) {

            if (paramDefinition instanceof ArrayParamDefinition) {
                ArrayParamDefinition arrayParamDefinition = (ArrayParamDefinition) paramDefinition;
                List<Object> listValue = (List<Object>) getParamManager().getParamValue(e, action, arrayParamDefinition);
                // A null list gives a null item; an index past the end of a list throws, and
                // execute wraps that exception.
                Object itemValue = listValue == null ? null : listValue.get(batchIndex);
                getParamManager().setParamValue(e, action.getId(), VariableBuilderFactory.getArrayItemParamName(arrayParamDefinition), ParamDirection.INPUT, itemValue);
                mapParams.put(VariableBuilderFactory.getArrayItemParamName(arrayParamDefinition), itemValue);
            }

        }
        // The item index is also published as a variable alongside the item values.
        getParamManager().setParamValue(e, action.getId(), VariableBuilderFactory.getArrayItemIndexParamName(), ParamDirection.INPUT, batchIndex);
        // 设置完成，更新下参数
        mapParams.put(VariableBuilderFactory.getArrayItemIndexParamName(), batchIndex);

        // 批量（并行）处理节点的入参
        String childLogId = String.format("index_%s", batchIndex);
        String childLogName = String.format("index_%s", batchIndex);

        FlowNodeLog log = (FlowNodeLog) getLog(e);
        String parentLogId = FlowCacheData.getCache(context.getChatSessionId(), getBacthLogIdCacheKey(e));
        log.setId(String.format("%s.%s", parentLogId, childLogId));
        log.setName(childLogName);
        log.setParentId(parentLogId);
        log.logInputParams(mapParams);

        setParentLog(e, log);


    }


    /**
     * 获取节点的输出参数列表
     *
     * @param e
     * @return
     */
    @Override
    protected Map<String, Object> getOutputParamMap(Execution e) {
        // Built from the batch output parameters; if two parameters share a name, the later one
        // wins, and the HashMap does not keep parameter order.
        List<ParamDefinition> paramDefList = action.getBatchOutputParams();
        Map<String, Object> mapResult = new HashMap<>(paramDefList.size());
        for (ParamDefinition paramDef : paramDefList) {
            String paramName = paramDef.getName();
            Object paramValue = getParamManager().getParamValue(e, action, paramDef);
            mapResult.put(paramName, paramValue);
        }
        return mapResult;
    }

    /**
     * 获取节点的输入参数列表
     *
     * @param e
     * @return
     */
    @Override
    protected Map<String, Object> getInputParamMap(Execution e) {
        // Built from the batch input parameters in the same way, so the lists appear whole rather
        // than as single items.
        List<ParamDefinition> paramDefList = action.getBatchInputParams();
        Map<String, Object> mapResult = new HashMap<>(paramDefList.size());
        for (ParamDefinition paramDef : paramDefList) {
            String paramName = paramDef.getName();
            Object paramValue = getParamManager().getParamValue(e, action, paramDef);
            mapResult.put(paramName, paramValue);
        }
        return mapResult;
    }

}
