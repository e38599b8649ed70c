/*
 * Runs a Java plugin action node: a message is built from the node definition and the execution's
 * inputs, sent one of three ways, and the returned string map becomes the node's output. A class
 * name equal to SysOperateHandler's is handled in process. A client-side operation calls the app's
 * plugin with a page id and, when an assistant page exists, parks the result and a forward message
 * in that page's cache, pushes a forward and suspends the flow. Every other action is a plain
 * remote call.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.handler.SysOperateHandler;
import kd.ai.gai.core.engine.message.ForwardMessage;
import kd.ai.gai.core.engine.message.JavaActionMessage;
import kd.ai.gai.core.enuz.ForwardType;
import kd.ai.gai.core.enuz.OperationType;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

public  class JavaActionNodeApplicationImpl extends AbstractNodeApplication<JavaPluginAction> {
    private static final Log log = LogFactory.getLog(JavaActionNodeApplicationImpl.class);

    public JavaActionNodeApplicationImpl(Context context, Flow gaiFlow, JavaPluginAction action) {
        super(context, gaiFlow, action);
    }

    @Override
    protected void onApplicationInvoke(Execution e) {

        // JavaActionMessage 与 业务系统交互的数据
        JavaActionMessage message = buildJavaActionMessage(context, gaiFlow, action, e);
        getLog(e).logInput("message", message);
        if (isSysOperation(message)) {
            // 系统级业务操作调用
            Map<String, String> bizResult = callSysOperation(message);
            setOutputParams(e, bizResult);
        } else if (message.isFrontOperation()) {
            // 前端业务操作，通过页面转发的方式实现跨页面弹窗方式回执业务执行结果
            if (action.isBlockInnerNode() && gaiFlow.findActionById(action.getBlockNodeId()).isParallelBlockNode()) {
                throw new KDBizException(
                        Errors.notSupportActionType(ResManager.loadKDString("批处理模式不支持前端操作IGPTFormAction", "JavaActionNodeApplication_0", "ai-gai-core", new Object[0])), new Object[0]);
            }
            // 调用插件获取回执数据
            String bizPageIdOrRootPageId = message.getPageId() == null ? context.getRootPageId() : message.getPageId();
            bizPageIdOrRootPageId = bizPageIdOrRootPageId == null ? "" : bizPageIdOrRootPageId;
            Map<String, String> bizResult = callAction(context, message.getAppId(), message.getClassName(),
                    new Object[] { bizPageIdOrRootPageId, message.getActionName(), message.getParams() });
            String actionResultStr = bizResult.get("actionresult");
            // A missing or empty "actionresult", including the empty map returned for a non-Map
            // reply, only logs a warning: nothing is cached, forwarded or suspended.
            if (StringUtils.isEmpty(actionResultStr)) {
                log.warn("前端业务操作没有返回actionresult。 {}", JSONObject.toJSONString(message));
            } else if (context.getAssistantPageId() != null) {
                PageCache pageCache = new PageCache(context.getAssistantPageId());
                // Both cache keys carry the chat session id, so a second client operation in the
                // same session overwrites the earlier entries. The push sends only the keys, not
                // the cached values.
                String actionKey = "action_result_" + context.getChatSessionId();
                pageCache.put(actionKey, actionResultStr);
                // 前端业务操作需要转发，设定成异步操作
                ForwardMessage forwardMessage = new ForwardMessage();
                forwardMessage.setChatSessionId(message.getChatSessionId());
                forwardMessage.setFlowId(message.getFlowId());
                forwardMessage.setNodeId(message.getNodeId());
                String forwardMessageKey = "forwardMessage_" + context.getChatSessionId();
                pageCache.put(forwardMessageKey, JSONObject.toJSONString(forwardMessage));
                PushMsgService.pushForward(context, ForwardType.javaAction, actionKey, forwardMessageKey);
                // 挂起流程，等待前端转发 saveCallback forward
                FlowUtils.suspend(context.getChatSessionId(), gaiFlow.getId(), e.getRuntime());
            }
            // Outputs are set in every client-side case, including after a suspend.
            setOutputParams(e, bizResult);
        } else {
            Map<String, String> bizResult = callAction(context, message.getAppId(), message.getClassName(),
                    new Object[] { message.getActionName(), message.getParams() });

            setOutputParams(e, bizResult);
            // 以执行定义的标题作为节点名称
            action.setName(e.getDefine().getTitle());
        }
    }

    /**
     * 调用系统算子，返回算子输出结果
     *
     * @param message
     *            算子参数
     */
    public Map<String, String> callSysOperation(JavaActionMessage message) {
        SysOperateHandler sysOperateHandler = new SysOperateHandler();
        return sysOperateHandler.invokeAction(message.getActionName(), message.getParams());
    }

    /**
     * Leading and trailing whitespace in the configured class name is ignored when matching.
     */
    private boolean isSysOperation(JavaActionMessage message) {
        return message.getClassName().trim().equals(SysOperateHandler.class.getName());
    }

    /**
     * Restores the session's request context, then calls invokeGptAction on the app's IGPTService
     * with the class name, the fixed method name "invokeAction" and bizParams. A reply that is not
     * a Map is logged and replaced by an empty immutable map. A Map reply is cast unchecked, so
     * its values are not checked to be strings.
     */
    public Map<String, String> callAction(Context context, String appId, String className, Object[] bizParams) {
        FlowCacheData.restoreRequestContext(context.getChatSessionId());

        // 请求其它系统插件
        Object ret = DispatchServiceHelper.invokeBOSService(appId, "IGPTService", "invokeGptAction",
                new Object[] { className, "invokeAction", bizParams });
        if (ret instanceof Map) {
            return (Map<String, String>)ret;
        } else {
            log.error("{} : {} 调用返回类型不是Map<String,String>, 返回值: {} ",appId,className,ret);
            return Collections.emptyMap();
        }
    }


    public JavaActionMessage buildJavaActionMessage(Context context, Flow flow, JavaPluginAction javaPluginAction, Execution e) {
        JavaActionMessage message = new JavaActionMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setPageId(context.getBizPageId());
        message.setFlowId(flow.getId());
        message.setNodeId(javaPluginAction.getId());
        message.setAppId(javaPluginAction.getAppId());
        message.setClassName(javaPluginAction.getServiceName());
        message.setActionName(javaPluginAction.getAction());
        // operationType must be a numeric string, since Integer.parseInt throws
        // NumberFormatException otherwise. Only Client marks the message as a front operation.
        OperationType operationType = OperationType.valueOf(Integer.parseInt(javaPluginAction.getOperationType()));
        message.setFrontOperation(operationType == OperationType.Client);

        // 流程参数
        message.setParams(toStringMap(getInputParamMap(e)));
        return message;
    }

    /**
     * Adds the business page id and root page id under PAGE_ID and ROOT_PAGE_ID to the base
     * inputs, overwriting flow inputs with those names. The message's params are built from this
     * map.
     */
    @Override
    protected Map<String, Object> getInputParamMap(Execution e) {
        Map<String, Object> mapParams =  super.getInputParamMap(e);
        mapParams.put("PAGE_ID", context.getBizPageId());
        mapParams.put("ROOT_PAGE_ID", context.getRootPageId());
        return mapParams;
    }


}
