/*
 * Runs a JavaAction flow node and stores the returned string map as that node's data through
 * FlowCacheData. A class name equal to SysOperateHandler's runs locally. Every other class is
 * dispatched through callAction, and front operations get a page id as an extra first argument.
 * When a front operation returns an actionresult and an assistant page exists, the result and a
 * ForwardMessage are cached in that page's PageCache and a forward push is sent. callback later
 * hands that ForwardMessage to FlowNextHandler.
 */
package kd.ai.gai.core.engine.handler;

import java.util.Collections;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.ForwardMessage;
import kd.ai.gai.core.engine.message.JavaActionMessage;
import kd.ai.gai.core.enuz.ForwardType;
import kd.ai.gai.core.service.PushMsgService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 处理 JavaAction 流节点，调用 java action，并把返回结果保存为当前流节点的数据
 */
public class JavaActionHandler implements IMessageHandler<JavaActionMessage>, IActionCallBack<ForwardMessage> {

    private static final Log log = LogFactory.getLog(JavaActionHandler.class);

    @Override
    public Result process(Context context, JavaActionMessage message) {
        // The system check comes first, so a SysOperateHandler class name runs locally even if the
        // message is also flagged as a front operation.
        if (isSysOperation(message)) { // 系统操作
            Map<String, String> bizResult = callSysOperation(message);
            FlowCacheData.setFlowNodeData(context.getChatSessionId(), message.getFlowId(), message.getNodeId(), bizResult);
            return new Result(Errors.OK);
        } else if (message.isFrontOperation()) {
            // Falls back to the context's root page id when the message names no page; a null
            // pageId yields getRootPageId().
            String bizPageIdOrRootPageId = message.getPageId() == null ? context.getRootPageId() : message.getPageId();
            Map<String, String> bizResult = callAction(context, message.getAppId(), message.getClassName(),
                    new Object[]{bizPageIdOrRootPageId, message.getActionName(), message.getParams()});

            // For a non-Map reply, callAction returns an empty map, so get yields null and the
            // warning branch below is taken.
            String actionResultStr = bizResult.get("actionresult");
            Result result = new Result(Errors.OK);
            // 根据actionresult 是否为空来判断，是否需要等待返回处理
            // 如果为前端操作，那么不自动执行下一流节点!
            if (StringUtils.isEmpty(actionResultStr)) {
                log.warn("前端业务操作没有返回actionresult。 {}", JsonUtil.toJson(message));
            } else if (context.getAssistantPageId() != null) {
                // Both cache entries are written before pushing, so the keys sent by pushForward
                // already point at stored values.
                PageCache pageCache = new PageCache(context.getAssistantPageId());
                // context中获取跟当前聊天会话的sessionid为key, 缓存结果数据；
                String actionKey = "action_result_" + context.getChatSessionId();
                pageCache.put(actionKey, actionResultStr);
                // 下发转发消息
                ForwardMessage forwardMessage = new ForwardMessage();
                // The ForwardMessage carries only the session, flow and node ids, and callback
                // passes it on to FlowNextHandler.
                forwardMessage.setChatSessionId(message.getChatSessionId());
                forwardMessage.setFlowId(message.getFlowId());
                forwardMessage.setNodeId(message.getNodeId());

                String forwardMessageKey = "forwardMessage_" + context.getChatSessionId();
                pageCache.put(forwardMessageKey, JsonUtil.toJson(forwardMessage));
                PushMsgService.pushForward(context, ForwardType.javaAction, actionKey, forwardMessageKey);
                result.setCallback(true);
            }
            // Node data is stored in every front case, including the warning case and the case
            // with no assistant page.
            FlowCacheData.setFlowNodeData(context.getChatSessionId(), message.getFlowId(), message.getNodeId(), bizResult);
            return result;
        } else {
            Map<String, String> bizResult = callAction(context, message.getAppId(), message.getClassName(),
                    new Object[]{message.getActionName(), message.getParams()});
            FlowCacheData.setFlowNodeData(context.getChatSessionId(), message.getFlowId(), message.getNodeId(), bizResult);
            return new Result(Errors.OK);
        }
    }

    /**
     * Runs the action in-process with a new SysOperateHandler instead of dispatching to an app
     * service.
     */
    public Map<String, String> callSysOperation(JavaActionMessage message) {
        SysOperateHandler sysOperateHandler = new SysOperateHandler();
        return sysOperateHandler.invokeAction(message.getActionName(), message.getParams());
    }

    private boolean isSysOperation(JavaActionMessage message) {
        // Whitespace around the class name is ignored; a null class name throws here.
        return message.getClassName().trim().equals(SysOperateHandler.class.getName());
    }

    @Override
    public void callback(ForwardMessage callbackMessage) {
        // 调用后续节点继续执行
        FlowNextHandler.callBack(callbackMessage);
    }

    /**
     * 调用java action
     *
     * @param context   上下文
     * @param appId     appid
     * @param className 类路径
     * @param bizParams action 参数
     * @return 处理结果，由自定义的action进行处理
     */
    public Map<String, String> callAction(Context context, String appId, String className, Object[] bizParams) {
        // Restores the request context saved for this chat session before the remote dispatch.
        FlowCacheData.restoreRequestContext(context.getChatSessionId());
        // Asks app appId's IGPTService.invokeGptAction to call invokeAction on className, passing
        // bizParams as one argument array.
        Object ret = DispatchServiceHelper.invokeBOSService(appId,
                "IGPTService", "invokeGptAction",
                new Object[]{className, "invokeAction", bizParams});
        // Only the Map type is checked, not its entry types; any other reply, including null, is
        // logged and gives an immutable empty map.
        if (ret instanceof Map) { // 签名：Map<String, String>
            return (Map<String, String>) ret;
        } else {
            log.error("{} : {} 调用返回类型不是Map<String,String>, 返回值: {} ", appId, className, ret);
            return Collections.emptyMap();
        }

    }
}
