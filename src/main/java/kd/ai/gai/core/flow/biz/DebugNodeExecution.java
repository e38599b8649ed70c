/*
 * Base for flow node executions that take part in debugging and trace logging. In debug mode,
 * cacheDebugVarValue writes the node's memory properties and debug info to the session cache. It
 * also suspends the flow runtime when this node is the debug target. Trace logs are stored as
 * execution properties on the nearest execution whose definition requires a trace log, and each
 * links to the closest ancestor's log, so nested nodes form a tree. saveNodeTraceLog is the
 * event-driven entry point.
 */
package kd.ai.gai.core.flow.biz;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.gai.core.cache.SessionCache;
import kd.ai.gai.core.domain.vo.DebugInfo;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.build.attribute.NodeAttribute;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.trace.entity.FlowNodeLog;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Event;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

import org.apache.commons.lang3.StringUtils;

/**
 * 调试父类节点
 * @param <T> Action节点类
 */
public abstract class DebugNodeExecution<T extends Action> extends ParamNodeExecution<T> implements DebuggerAction {
    public DebugNodeExecution(Context context, Flow gaiFlow, T action) {
        super(context, gaiFlow, action);
    }

    /**
     * 判断当前模式是否是调试模式
     *
     * @return boolean
     */
    protected boolean isDebug(Execution e) {
        // The flag is read from the start node's params (index 0) and must be held as a String;
        // only "true", in any letter case, turns debug mode on.
        Object isDebugObj = getParamManager().getParamValue(e, 0, "debug_is_debug", ParamDirection.BOTH);
        return isDebugObj != null && Boolean.parseBoolean((String) isDebugObj);
    }

    /**
     * 缓存调试输入变量值,用于前端变量选择和cps变量替换
     */
    protected void cacheDebugVarValue(Execution e) {
        // Nothing is cached outside debug mode. The key joins a fixed prefix, the current user id
        // and the flow definition id: user 100 and definition 7 give debugProcessResult_100_7. A
        // later run by the same user on the same definition replaces the entry.
        if (isDebug(e)) {
            //根据用户id和流程定义id获取缓存key
            String debugResultCacheKey = String.format("%s_%s_%s", "debugProcessResult",
                    RequestContext.get().getCurrUserId(), gaiFlow.getDefId());

            //获取执行节点的属性参数值
            Map<String, Object> properties = FlowUtils.getMemoryProperties(e);

            //写入当前会话chatSession属性参数，用于前端传递后续变量选择
            properties.put(FlowUtils.getPropertyName(0, "system.chat_sessionid"), context.getChatSessionId());

            //获取调试信息
            // The start node's debug_info variable, unless resumeFromDebug has put a newer one into memory.
            DebugInfo debugInfo = JSONObject.parseObject(StringUtils.defaultIfEmpty(FlowUtils.getNodePropertyStr(e, 0, "debug_info"),
                    (String) getParamManager().getParamValue(e, 0, "debug_info", ParamDirection.BOTH)), DebugInfo.class);
            //如果是暂停的节点，则将flowruntime缓存
            if (StringUtils.isNotEmpty(debugInfo.getDebugNodeId()) && Integer.parseInt(debugInfo.getDebugNodeId()) == action.getId()) {
                // This node is the debug target (debug node id "12" and action id 12), so the
                // serialized runtime goes into the debug info and the runtime is suspended.
                FlowRuntime runtime = e.getRuntime();
                Map<String, Object> runtimeDoc = runtime.toJson();
                debugInfo.setRuntimeDoc(runtimeDoc);
                debugInfo.setFlowId(gaiFlow.getId());
                debugInfo.setSuspend(true);

                FlowUtils.suspend(context.getChatSessionId(), gaiFlow.getId(), runtime);
            } else {
                // For any other node, the suspend flag read from the stored debug info is reset.
                debugInfo.setSuspend(false);
            }
            debugInfo.setExecNodeId(action.getId());
            // The debug info is written back before the properties are serialized, so the cached
            // snapshot carries the suspend flag, the runtime document and the executing node id.
            properties.put(FlowUtils.getPropertyName(0, "debug_info"), JSONObject.toJSONString(debugInfo));

            SessionCache.get().put(debugResultCacheKey, JSONObject.toJSONString(properties));
        }
    }

    @Override
    public void onAttachBreakpoint() {

    }

    @Override
    public void onDetachBreakpoint() {

    }

//////////////////////////////////////////////////////////////////////////////////////////////////////
//Log BEGINS
//////////////////////////////////////////////////////////////////////////////////////////////////////
//region Log

    /**
     * 保存日志（第一层级）
     *
     * @param e
     */
    protected void saveTraceLog(Execution e, Result result) {
        // getLog resolves the log on the tracing root execution, creating it when absent. Child
        // logs are saved before this log, and the casts require the log to be a FlowNodeLog.
        IFlowNodeLog log = getLog(e);
        log.logInputParams(getInputParamMap(e));
        log.logOutputParams(getOutputParamMap(e));
        log.logEnd(result);
        ((FlowNodeLog) log).getChildLogs().forEach((key, value) -> TraceUtil.saveFlowLog(value));
        TraceUtil.saveFlowLog((FlowNodeLog) log);
    }

    /*
     * 保存异常日志（第一层级）
     */
    protected void saveErrorTraceLog(Execution e, Throwable error) {
        // A platform KDException keeps its own code. The gai KDException gets a new code built
        // from its code and message. Any other throwable becomes a node-execution error naming
        // this action, and a null error means OK.
        ErrorCode errorCode;
        if (error != null) {
            if (error instanceof KDException) {
                errorCode = ((KDException) error).getErrorCode();
            } else if (error instanceof kd.ai.gai.exception.KDException) {
                kd.ai.gai.exception.KDException gaiKDException = (kd.ai.gai.exception.KDException) error;
                errorCode = new ErrorCode(gaiKDException.getErrorCode().getCode(), gaiKDException.getMessage());
            } else {
                errorCode = Errors.nodeExecuteError(action.getName(), error.getMessage());
            }
        } else {
            errorCode = Errors.OK;
        }

        saveTraceLog(e, new Result(errorCode));
    }

    /*
     * 保存日志标识
     */
    protected void saveNodeTraceLog(Execution e, Event event) {
        Object bRequireTraceLog = e.getDefine().getAttribute(NodeAttribute.REQUIRES_TRACE_LOG.name());
        // Only nodes whose definition sets REQUIRES_TRACE_LOG to true are logged; a missing
        // attribute counts as false. A suspension without a runtime error saves nothing.
        if (bRequireTraceLog == null || !(boolean) bRequireTraceLog) {
            return;  //当前节点无需日志
        }

        //当节点完成，保存日志
        if (event == Event.ON_COMPLETED) {
            saveTraceLog(e, new Result(Errors.OK));
        } else if (event == Event.ON_SUSPENED) {
            //如果节点挂起异常，则保存异常日志
            Throwable ex = e.getRuntime().getError();
            if (ex != null) {
                saveErrorTraceLog(e, ex);
            }
        }
    }

    protected IFlowNodeLog createLog(Execution e) {
        FlowNodeLog parentLog = (FlowNodeLog) getParentLog(e);

        String parentId = parentLog == null ? null : parentLog.getId();

        // Besides being this execution's NODE_LOG, the new log becomes CURRENT_PARENT_LOG on its
        // tracing root, so logs created below it take it as their parent.
        FlowNodeLog flowNodeLog = FlowNodeLog.create(parentId, context, gaiFlow, action);
        e.setProperty(Properties.NODE_LOG, flowNodeLog);
        setParentLog(e, flowNodeLog);
        return flowNodeLog;
    }

    protected IFlowNodeLog getLog(Execution e) {
        if (e == null) return null;

        Execution rootE = getNodeRootExecution(e);

        Object nodeLog = rootE.getProperty(Properties.NODE_LOG);
        if (nodeLog == null)
            return createLog(rootE);

        return (IFlowNodeLog) nodeLog;
    }

    protected IFlowNodeLog getParentLog(Execution e) {
        // The search starts at the parent, so an execution never finds a log on itself. It climbs
        // until an ancestor holds CURRENT_PARENT_LOG and gives null at the top.
        Execution parentExecution = e.getParent();

        if (parentExecution == null) return null;

        Object nodeLog = parentExecution.getProperty(Properties.CURRENT_PARENT_LOG);
        if (nodeLog == null)
            return getParentLog(parentExecution);

        return (IFlowNodeLog) nodeLog;
    }

    protected void setParentLog(Execution e, IFlowNodeLog log) {
        if (e == null) return;

        Execution rootE = getNodeRootExecution(e);

        rootE.setProperty(Properties.CURRENT_PARENT_LOG, log);
    }

    // nearest ancestor (or self) that requires a trace log; falls back to the given execution
    private Execution getNodeRootExecution(Execution e) {
        Execution rootE = e;
        for (; rootE != null; rootE = rootE.getParent()) {
            Object bRequireTraceLog = rootE.getDefine().getAttribute(NodeAttribute.REQUIRES_TRACE_LOG.name());
            if (bRequireTraceLog != null && (boolean) bRequireTraceLog)
                return rootE;
        }
        return e;
    }
//endregion

//////////////////////////////////////////////////////////////////////////////////////////////////////
//Log ENDS
//////////////////////////////////////////////////////////////////////////////////////////////////////

}
