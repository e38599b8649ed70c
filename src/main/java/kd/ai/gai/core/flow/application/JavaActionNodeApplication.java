/*
 * Runs a flow node that calls a configured operation and stores what it returns as node properties
 * on the execution. invoke builds a JavaActionMessage from the Operation record and the node's
 * inputs, then takes one of three paths. Operations whose class is SysOperateHandler run locally.
 * Client operations are dispatched with a page id and may suspend the flow so the assistant page
 * can act on the result. All other operations are dispatched on the server side, and a failure
 * there is reported through a FlowErrorMessage and stops the execution. Each path ends by writing
 * a trace log entry with the elapsed time measured from the start of invoke.
 */
package kd.ai.gai.core.flow.application;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Operation;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.handler.SysOperateHandler;
import kd.ai.gai.core.engine.message.FlowErrorMessage;
import kd.ai.gai.core.engine.message.ForwardMessage;
import kd.ai.gai.core.engine.message.JavaActionMessage;
import kd.ai.gai.core.enuz.ForwardType;
import kd.ai.gai.core.enuz.OperationType;
import kd.ai.gai.core.service.OperationService;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

public class JavaActionNodeApplication extends BaseNodeApplication implements Application, DebuggerAction {
    private static final Log log = LogFactory.getLog(JavaActionNodeApplication.class);
    private Context context;
    private Flow gaiFlow;
    private JavaPluginAction action;

    /**
     * Branch index inside a parallel block, handed to FlowUtils.buildInputData so each branch
     * builds its own inputs.
     */
    private int parallelIndex;

    public JavaActionNodeApplication(Context context, Flow gaiFlow, JavaPluginAction action, int parallelIndex) {
        this.context = context;
        this.gaiFlow = gaiFlow;
        this.action = action;
        this.parallelIndex = parallelIndex;
    }

    /**
     * The breakpoint hooks and compile do nothing here; all of the node's work happens in invoke.
     */
    @Override
    public void onAttachBreakpoint() {

    }

    @Override
    public void onDetachBreakpoint() {

    }

    @Override
    public void compile(VariableScope scope) {

    }

    @Override
    public void invoke(Execution e) {
        // Start time, used by saveTraceLog to record how long the node took.
        long start = System.currentTimeMillis();

        // Runs before the message is built, so it comes before any reading of node inputs from the
        // execution.
        initExecEnv(context, action, gaiFlow, e);

        Result result = new Result(Errors.OK);
        JavaActionMessage message = buildJavaActionMessage(context, gaiFlow, action, e, parallelIndex);
        // The class name is trimmed and compared with SysOperateHandler's fully qualified name, so
        // stray whitespace in the operation record still selects the local path.
        if (isSysOperation(message)) {
            Map<String, String> bizResult = callSysOperation(message);

            FlowUtils.setNodeProperties(e, message.getNodeId(), bizResult);
            saveTraceLog(context, gaiFlow, action, message, start, bizResult);
            cacheDebugVarValue(context, gaiFlow, action.getId(), e);

            // Returns early, so the system path never reaches the client or server branches and
            // has no catch of its own: its exceptions propagate to the caller.
            return;
        }
        if (message.isFrontOperation()) {
            // Inside a block whose enclosing node is a parallel block, client operations are
            // rejected with an exception before anything is dispatched.
            if (action.isBlockInnerNode() && gaiFlow.findActionById(action.getBlockNodeId()).isParallelBlockNode())
                throw new KDBizException(Errors.notSupportActionType(ResManager.loadKDString("批处理模式不支持前端操作IGPTFormAction", "JavaActionNodeApplication_0" , "ai-gai-core")));
            // Uses the business page id and falls back to the root page id, then to an empty
            // string, so the remote call never receives a null page id.
            String bizPageIdOrRootPageId = message.getPageId() == null ? context.getRootPageId() : message.getPageId();
            bizPageIdOrRootPageId = bizPageIdOrRootPageId == null ? "" : bizPageIdOrRootPageId;

            Map<String, String> bizResult = callAction(
                    context,
                    message.getAppId(),
                    message.getClassName(),
                    new Object[]{
                            bizPageIdOrRootPageId,
                            message.getActionName(),
                            message.getParams()
                    });

            // An empty map from callAction gives a null "actionresult" here, which only logs a
            // warning: nothing is cached, nothing is pushed and the flow is not suspended.
            String actionResultStr = bizResult.get("actionresult");
            if (StringUtils.isEmpty(actionResultStr)) {
                log.warn("前端业务操作没有返回actionresult。 {}", JSONObject.toJSONString(message));
            } else {
                // Suspension needs an assistant page; without one, the action result is only
                // recorded as node data.
                if (context.getAssistantPageId() != null) {
                    PageCache pageCache = new PageCache(context.getAssistantPageId());
                    String actionKey = "action_result_" + context.getChatSessionId();
                    pageCache.put(actionKey, actionResultStr);

                    ForwardMessage forwardMessage = new ForwardMessage();
                    forwardMessage.setChatSessionId(message.getChatSessionId());
                    forwardMessage.setFlowId(message.getFlowId());
                    forwardMessage.setNodeId(message.getNodeId());
                    FlowRuntime runtime = e.getRuntime();
                    // The serialized runtime travels with the forward message, so the suspended
                    // execution state is kept in the page cache alongside the action result.
                    forwardMessage.setRuntimeDoc(runtime.toJson());

                    String forwardMessageKey = "forwardMessage_" + context.getChatSessionId();
                    pageCache.put(forwardMessageKey, JSONObject.toJSONString(forwardMessage));

                    PushMsgService.pushForward(context, ForwardType.javaAction, actionKey, forwardMessageKey);
                    result.setCallback(true);

                    // Debug values are cached before suspend is called, so they reflect the node
                    // state at the moment the flow pauses.
                    cacheDebugVarValue(context, gaiFlow, action.getId(), e);
                    FlowUtils.suspend(context.getChatSessionId(), gaiFlow.getId(), runtime);
                }
            }
            // Even after a suspension, the result is still stored, traced and written as node
            // properties for this node.
            result.setData(bizResult);
            saveTraceLog(context, gaiFlow, action, message, start, bizResult);

            FlowUtils.setNodeProperties(e, message.getNodeId(), bizResult);
        } else {
            // Only the server path catches exceptions. A failure is routed to the error handler,
            // an error trace is saved and e.stop() halts the execution, so the node properties are
            // never set.
            try {
                Map<String, String> bizResult = callAction(context,
                        message.getAppId(),
                        message.getClassName(),
                        new Object[]{
                                message.getActionName(),
                                message.getParams()
                        });

                result.setData(bizResult);

                FlowUtils.setNodeProperties(e, message.getNodeId(), bizResult);
                // The action name is replaced by the definition title before tracing, so the trace
                // log shows the node's display title.
                action.setName(e.getDefine().getTitle());
                saveTraceLog(context, this.gaiFlow, action, message, start, bizResult);
                cacheDebugVarValue(context, gaiFlow, action.getId(), e);
            } catch (Exception ex) {
                log.error("自定义操作执行异常:{}", ex.getMessage(), ex);
                ErrorCode errorCode = Errors.nodeExecuteError(action.getName(), ex.getMessage());
                FlowErrorMessage flowErrorMessage = new FlowErrorMessage();
                flowErrorMessage.setErrorCode(errorCode);
                flowErrorMessage.setFlowId(gaiFlow.getId());
                flowErrorMessage.setChatSessionId(context.getChatSessionId());
                HandlerFactory.runHandler(context, flowErrorMessage);
                saveErrorTraceLog(context, gaiFlow, action, message, start, new Result(errorCode));
                e.stop();
            }
        }
    }

    /**
     * Runs the named action in-process through a new SysOperateHandler, with no remote dispatch
     * and no request-context restore.
     */
    public Map<String, String> callSysOperation(JavaActionMessage message) {
        SysOperateHandler sysOperateHandler = new SysOperateHandler();
        return sysOperateHandler.invokeAction(message.getActionName(), message.getParams());
    }

    private boolean isSysOperation(JavaActionMessage message) {
        return message.getClassName().trim().equals(SysOperateHandler.class.getName());
    }

    /**
     * Restores the request context saved for the chat session, then asks the app's
     * IGPTService.invokeGptAction to call "invokeAction" on className with bizParams. A non-Map
     * return is logged and becomes an empty map, so callers never receive null from here.
     */
    public Map<String, String> callAction(Context context, String appId, String className, Object[] bizParams) {
        FlowCacheData.restoreRequestContext(context.getChatSessionId());
        Object ret = DispatchServiceHelper.invokeBOSService(
                appId,
                "IGPTService",
                "invokeGptAction",
                new Object[]{
                        className,
                        "invokeAction",
                        bizParams
                });

        if (ret instanceof Map) {
            // Unchecked cast: keys and values are not checked to be Strings, so a wrongly typed
            // entry only fails later when it is read.
            return (Map<String, String>) ret;
        }

        log.error("{} : {} 调用返回类型不是Map<String,String>, 返回值: {} ", appId, className, ret);
        return Collections.emptyMap();
    }

    /**
     * Copies session, page, flow and node ids into the message, then loads the Operation by the
     * node's action id and throws a KDBizException if it does not exist. App id, class name,
     * action name and the client flag all come from that record.
     */
    public JavaActionMessage buildJavaActionMessage(Context context, Flow flow, JavaPluginAction javaPluginAction, Execution e, int parallelIndex) {
        JavaActionMessage message = new JavaActionMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setPageId(context.getBizPageId());
        message.setFlowId(flow.getId());
        message.setNodeId(javaPluginAction.getId());
        Operation operation = OperationService.getOperationById(javaPluginAction.getActionId());
        if (operation == null)
            throw new KDBizException(Errors.operationNotExistedError(String.valueOf(javaPluginAction.getActionId())));

        message.setAppId(operation.getAppid());
        message.setClassName(operation.getServiceName());
        message.setActionName(operation.getAction());
        // Only OperationType.Client marks a front operation; every other type goes to the server
        // branch.
        message.setFrontOperation(operation.getOperationType() == OperationType.Client);

        Map<String, String> params = FlowUtils.buildInputData(context, this.action, e, parallelIndex);

        List<Var> inputVarList = operation.getInputVarList();
        if (!(inputVarList == null || inputVarList.isEmpty())) {
            // Operation input variables marked isInput overwrite same-named mapped inputs. For
            // example, if the node maps x = "a" and the operation has an input var x with value
            // "b", params ends up with x = "b".
            inputVarList.stream().filter(Var::isInput).forEach(var -> params.put(var.getName(), var.getValue()));
        }

        message.setParams(params);

        return message;
    }

}
