/*
 * Builds chat result messages through ResultVoHelper and sends each one through doPush, which tags
 * it with the session and trace ids and delivers it on two channels. The first channel is a
 * platform websocket push to the root page, used when page ids are set. The second is either a
 * cached SSE ChatIterator or a callback, which can be an HTTP URL or a microservice. All members
 * are static and keep no state of their own; they rely on SSEIteratorCache (keyed by chat session
 * id plus request trace id), FlowCacheData and the current RequestContext.
 */
package kd.ai.gai.core.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.CallBackInfo;
import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.dto.agent.MessageConfig;
import kd.ai.gai.core.domain.llm.LLMSearchInfo;
import kd.ai.gai.core.domain.vo.ActionVO;
import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.enuz.ForwardType;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.sse.cache.SSEIteratorCache;
import kd.ai.gai.core.sse.iterator.AbstractSSEIterator;
import kd.ai.gai.core.sse.iterator.ChatIterator;
import kd.ai.gai.core.trace.util.ThreadUtils;
import kd.ai.gai.core.util.HttpUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.form.control.UrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

public class PushMsgService {
    private static final Log log = LogFactory.getLog(PushMsgService.class);

    /**
     * The class has only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private PushMsgService() {}

    /**
     * Every public push method ends here. The caller's map is changed in place so that both
     * channels see the same ids. The websocket push runs first and has no exception handling, so
     * an exception there stops the API delivery.
     */
    public static void doPush(Context context, Map<String,Object> resultVoMap) {
        SLIDEENV slideenv = context.getSlideenv();
        // the query part of the callback url carries the access token, so it is left out of the log
        log.info("chatSessionId:{},chatTraceId {}, slideEnv:{}, callbackUrl:{}",context.getChatSessionId(),context.getChatTraceId(),slideenv.name(),StringUtils.substringBefore(context.getCallbackUrl(), "?"));
        resultVoMap.put("chatSessionId", context.getChatSessionId());
        resultVoMap.put("chatTraceId", context.getChatTraceId());

        doPushWs(context,resultVoMap);
        doPushToAPI(context,resultVoMap);
    }

    /**
     * Decides whether a message closes the SSE stream by looking only at the first action of
     * "actionList". waitingDone, stopStream and error always close it. multiMsg closes it only
     * when data.config.askUser is true and the top-level data.sseAutoClose is also true. For
     * example, data {config:{askUser:true}, sseAutoClose:false} returns false and the stream stays
     * open. A missing key reads as false.
     */
    private static boolean isEndMessage(Context context, Map<String, Object> resultVoMap) {
        List<ActionVO> actionVOList = (List<ActionVO>) resultVoMap.get("actionList");
        ActionVO actionVO = actionVOList.get(0);
        if (actionVO.getType() == ResultActionType.waitingDone) {
            return true;
        }
        if (actionVO.getType() == ResultActionType.stopStream) {
            return true;
        }
        if (actionVO.getType() == ResultActionType.error) {
            return true;
        }

        Object data = actionVO.getData();
        if(actionVO.getType() == ResultActionType.multiMsg && data != null) {
            // Round-tripping through JSON turns any data object, whether a POJO or a map, into a
            // JSONObject. That makes the nested "config" a JSONObject, so the cast below holds.
            JSONObject dataJo = JSONObject.parseObject(JSONObject.toJSONString(data));
            Object configObj = dataJo.get("config");
            if (configObj != null){
                JSONObject configJo = (JSONObject)configObj;
                boolean askUser = configJo.getBooleanValue("askUser");
                if (askUser){
                    boolean sseAutoClose = dataJo.getBooleanValue("sseAutoClose");
                    log.info("askUser node, sseAutoClose : {}",sseAutoClose);
                    return sseAutoClose;
                }
            }
        }
        return false;
    }

    /**
     * The iterator is found by chat session id and the trace id of the current request. A message
     * goes either to the stream or to the callback, never to both.
     */
    private static void doPushToAPI(Context context, Map<String,Object> resultVoMap) {
        AbstractSSEIterator sseIterator = SSEIteratorCache.get(context.getChatSessionId(), RequestContext.get().getTraceId());
        if(sseIterator instanceof ChatIterator){
            log.info("SSE push:" + JSON.toJSONString(resultVoMap));
            sseIterator.put(JSON.toJSONString(resultVoMap));
            // The message is queued before finish is called, so the terminal message itself still
            // reaches the stream.
            if (isEndMessage(context, resultVoMap)) {
                SSEIteratorCache.finish(context.getChatSessionId(), RequestContext.get().getTraceId());
            }
        } else {
            String callbackUrl = context.getCallbackUrl();
            // When the callback is empty or null, nothing is sent on this channel.
            if(StringUtils.isNotEmpty(callbackUrl)){
                // The "http" prefix check also matches https URLs. Any other string is parsed as a
                // CallBackInfo JSON object.
                if(callbackUrl.startsWith("http")){ // 以http开头认为是url
                    doPushUrl(context,resultVoMap);
                } else {
                    doPushService(callbackUrl, resultVoMap);
                }
            }
        }
    }

    /**
     * Invokes the microservice named by cloudId, appId, serviceName and methodName, passing the
     * whole message as a single JSON string argument. Parsing runs before the try, so an exception
     * from parsing reaches the caller. Exceptions from the invocation are logged and swallowed.
     */
    private static void doPushService(String callbackInfoString,Map<String,Object> resultVoMap) {
        final CallBackInfo callBackInfo = JSON.parseObject(callbackInfoString, CallBackInfo.class);
        if(callBackInfo == null){
            return;
        }
        try {
            log.info("微服务回调开始{}.{}.{}.{}, body:{}",callBackInfo.getCloudId(),callBackInfo.getAppId(),callBackInfo.getServiceName(),callBackInfo.getMethodName(),JSON.toJSONString(resultVoMap));
            Object rs = DispatchServiceHelper.invokeBizService(callBackInfo.getCloudId(), callBackInfo.getAppId(), callBackInfo.getServiceName(), callBackInfo.getMethodName(), new Object[]{JSON.toJSONString(resultVoMap)});
            log.info("微服务回调成功{}.{}.{}.{}, body:{}, result:{}",callBackInfo.getCloudId(),callBackInfo.getAppId(),callBackInfo.getServiceName(),callBackInfo.getMethodName(),JSON.toJSONString(resultVoMap),JSON.toJSON(rs));
        } catch (Exception e) {
            log.error("微服务回调错误", e);
        }
    }

    /**
     * Posts {sessionId, message} to the callback URL. The URL's "token" query parameter is sent as
     * the access_token header, and the request trace id is sent as X-Request-Id.
     */
    private static void doPushUrl(Context context,Map<String,Object> resultVoMap) {
        resultVoMap.put("chatTraceId", context.getChatTraceId());
        String urlString = context.getCallbackUrl();

        String token = UrlUtil.getParam(urlString,"token");
        Map<String,String> headers = new HashMap<>();
        headers.put("access_token",token);
        headers.put("X-Request-Id", RequestContext.get().getTraceId());

        Map<String,Object> request = new HashMap<>();
        request.put("sessionId",context.getChatSessionId());
        request.put("message",resultVoMap);
        HttpPost httpRequest = HttpUtils.buildRequest(urlString,headers,request);
        // try-with-resources closes the response whether or not reading it succeeds.
        try (CloseableHttpResponse httpResponse = HttpUtils.httpClient.execute(httpRequest)) {

            httpResponse.getStatusLine().getStatusCode();
            HttpEntity entity = httpResponse.getEntity();
            EntityUtils.toString(entity, "UTF-8");
        } catch (Exception e) {
            log.error("回调url报错" + e.getMessage() + "," + StringUtils.substringBefore(httpRequest.getURI().toString(), "?"), e);
        }

    }

    /**
     * Sends the message to the browser page as a nested command: sendDynamicFormAction carries
     * {pageId, actions:[{a:'u', p:[{k, v:message}]}]}. The push is sent when either page id is
     * set, and it is addressed to the root page id.
     */
    private static void doPushWs(Context context,Map<String,Object> resultVoMap) {
        if(context.getAssistantPageId() == null && context.getRootPageId() == null){
            return;
        }
        List<Map<String, Object>> commands = new ArrayList<>();
        List<Map<String, Object>> subList = new ArrayList<>();

        Map<String, Object> subCom = new HashMap<>();

        SLIDEENV slideenv = context.getSlideenv();
        // The key depends on the environment: PLAYGROUND uses gai_gpt_playground, SIMPLE_CHAT uses
        // gai_optimization_stream, and every other value falls back to gpt_gai.
        String k = "gpt_gai";
        if(slideenv == SLIDEENV.PLAYGROUND){
            k = "gai_gpt_playground";
        } else if(slideenv == SLIDEENV.SIMPLE_CHAT){
            k = "gai_optimization_stream";
        }

        subCom.put("k",k);
        subCom.put("v",resultVoMap);
        subList.add(subCom);

        Map<String, Object> command1 = new HashMap<>();
        command1.put("a", 'u');
        command1.put("p", subList);
        commands.add(command1);

        Map<String,Object> arg = new HashMap<>();
        arg.put("pageId",context.getAssistantPageId());
        arg.put("actions",commands);

        Map<String, Object> commandMain = new HashMap<>();
        commandMain.put("a","sendDynamicFormAction");
        commandMain.put("p",Collections.singletonList(arg));


        // This sets the global session id on the current thread's RequestContext before the push.
        // The value stays set for the rest of the request.
        RequestContext.get().setGlobalSessionId(context.getGlobalSessionId());
        // Disabling circular reference detection makes fastjson write objects that appear more
        // than once in full, instead of as "$ref" references.
        PushMessage message = new PushMessage(PushMessageRange.RootPage, context.getRootPageId(), JSON.toJSONString(Collections.singleton(commandMain),SerializerFeature.DisableCircularReferenceDetect));// 推送消息体
        PushServiceHelper.push(message);
    }

    /**
     * The streaming variants pass true together with a flowId and a chunk index. The non-streaming
     * variants below pass false and index 0, with no flowId.
     */
    public static void pushStreamThinkChat(Context context,String taskId,  String flowId, int index, String think, boolean mergeLastMessageCard, List<LLMSearchInfo> searchInfos) {
        Map<String,Object> resultVoMap = ResultVoHelper.buildThinkChat(true, context.getChatSessionId(),taskId, flowId, index,  think,mergeLastMessageCard, searchInfos, context);
        doPush(context, resultVoMap);
    }

    public static void pushThinkChat(Context context, String taskId,  String think, List<LLMSearchInfo> searchInfo) {
        Map<String,Object> resultVoMap = ResultVoHelper.buildThinkChat(false, context.getChatSessionId(),taskId, 0,  think,false, searchInfo, context);
        doPush(context, resultVoMap);
    }

    public static void pushStreamChat(Context context, String taskId, String flowId, int index, String chat, boolean mergeLastMessageCard, List<LLMSearchInfo> searchInfos) {
        Map<String,Object> resultVoMap = ResultVoHelper.buildChat(true, context.getChatSessionId(),taskId, flowId, index,  chat,mergeLastMessageCard, searchInfos, context);
        doPush(context, resultVoMap);
    }

    public static void pushChat(Context context, String taskId,  String chat, List<LLMSearchInfo> searchInfo) {
        Map<String,Object> resultVoMap = ResultVoHelper.buildChat(false, context.getChatSessionId(),taskId, 0,  chat,false, searchInfo, context);
        doPush(context, resultVoMap);
    }

    /**
     * After pushing the done message, the calling thread sleeps 100 ms, so this call returns only
     * after that delay.
     */
    public static void pushStreamDown(Context context, String taskId, String flowId, String chatMsgJustRecord, String messageId, String runId) {
        Map<String,Object> resultVoMap = ResultVoHelper.buildStreamDone(context.getChatSessionId(), taskId, flowId, chatMsgJustRecord, messageId, runId,context);
        doPush(context, resultVoMap);
        ThreadUtils.sleep(100L);
    }
    /**
     * This overload builds the multi-message without an Action. The overload below passes one to
     * the builder.
     */
    public static void pushMultiMsg(Context context, boolean replaceLast,List<MsgNodeMessage.MessageElement> messageElementList,String messageId) {
        Map<String,Object> resultVoMap = ResultVoHelper.buildMultiMsg(context.getChatSessionId(), replaceLast,messageElementList, messageId, context);
        doPush(context, resultVoMap);
    }

    public static void pushMultiMsg(Context context, boolean replaceLast,List<MsgNodeMessage.MessageElement> messageElementList,String messageId, Action action) {
        Map<String,Object> resultVoMap = ResultVoHelper.buildMultiMsg(context.getChatSessionId(), replaceLast,messageElementList, messageId, context,action);
        doPush(context, resultVoMap);
    }

    /**
     * The sseAutoClose given here is the flag that isEndMessage reads to decide whether this
     * ask-user message closes the SSE stream.
     */
    public static void pushAskUser(Context context, List<MsgNodeMessage.MessageElement> messageElementList,String messageId, MessageConfig messageConfig, boolean allowUserInput, boolean sseAutoClose) {
        Map<String,Object> resultVoMap = ResultVoHelper.buildAskUserMsg(context.getChatSessionId(), messageElementList, messageId, messageConfig, allowUserInput, sseAutoClose,context);
        doPush(context, resultVoMap);
    }

    /**
     * The builder receives only the session id, not the context.
     */
    public static void pushForward(Context context, ForwardType type, String actionKey,String forwardMsgKey) {
        Map<String,Object> resultVoMap = ResultVoHelper.buildForward(context.getChatSessionId(), type,actionKey,forwardMsgKey);
        doPush(context, resultVoMap);
    }

    public static void pushErrMsg(Context context,String code, String msg){
        Map<String,Object> resultVoMap = ResultVoHelper.buildErrMsg(code, msg, context.getChatSessionId(),context);
        doPush(context, resultVoMap);
    }
    /**
     * Despite its name, this builds its message with buildFakeErrMsg, and no context is given to
     * the builder.
     */
    public static void pushFakeOk(Context context,String code, String msg){
        Map<String,Object> resultVoMap = ResultVoHelper.buildFakeErrMsg(code, msg, context.getChatSessionId());
        doPush(context, resultVoMap);
    }

    /**
     * The context, updated with this flow and task, is cached under the session id before the
     * waiting message goes out. Any reader of FlowCacheData for this session therefore sees it by
     * the time the message arrives.
     */
    public static void pushWaiting(Context context, long flowId, String taskId) {
        FlowCacheData.putContext(context.getChatSessionId(),context.putTask(flowId, taskId)); // 把上下文数据都保持好
        Map<String,Object> resultVoMap = ResultVoHelper.buildWaiting(flowId, taskId,context.getChatSessionId(),context);
        doPush(context, resultVoMap);
    }

    public static void pushEndOutput(Context context,long flowId,Map<String,String> dataMap) {
        Map<String,Object> resultVoMap = ResultVoHelper.buildEndOutput(context.getChatSessionId(), flowId, dataMap,context);
        doPush(context, resultVoMap);
    }

    /**
     * stopStream is a terminal action in isEndMessage, so on the SSE path this message also
     * finishes the cached iterator.
     */
    public static void pushStopStream(Context context) {
        Map<String,Object> resultVoMap = ResultVoHelper.buildStopStream(context.getChatSessionId(),context);
        doPush(context, resultVoMap);
    }

    /**
     * waitingDone is terminal as well. Both overloads close an SSE stream after delivering the
     * message.
     */
    public static void pushWaitingDone(Context context) {
        Map<String,Object> resultVoMap = ResultVoHelper.buildWaitingDone(context.getChatSessionId(), context);
        doPush(context, resultVoMap);
    }

    public static void pushWaitingDone(Context context,long flowId, String taskId) {
        Map<String,Object> resultVoMap = ResultVoHelper.buildWaitingDone(context.getChatSessionId(),flowId,taskId, context);
        doPush(context, resultVoMap);
    }

    public static void pushRecommendQuestion(Context context, List<Map<String, Object>> questionList) {
        Map<String,Object> resultVoMap = ResultVoHelper.buildRecommendQuestion(questionList,context);
        doPush(context, resultVoMap);
    }

    /**
     * Only the config goes to the builder; doPush still adds the session and trace ids.
     */
    public static void pushChangeConfig(Context context, GaiInitConfig gaiInitConfig) {
        Map<String,Object> resultVoMap = ResultVoHelper.buildChangeConfig(gaiInitConfig);
        doPush(context, resultVoMap);
    }

    /**
     * The action type comes in as a string and is handed to the builder unchanged.
     */
    public static void pushResult(Context context, String resultActionType, Object data) {
        Map<String,Object> resultVoMap = ResultVoHelper.buildResult(resultActionType, data, context);
        doPush(context, resultVoMap);
    }

    public static void pushChatBottom(Context context, ContextData contextData) {
        Map<String,Object> contextMsg = ResultVoHelper.buildChatBottom(contextData,context);
        doPush(context, contextMsg);
    }

    /**
     * The builder receives only the skill id.
     */
    public static void pushIdentifySkill(Context context, String skillId) {
        Map<String,Object> contextMsg = ResultVoHelper.buildIdentifySkill(skillId);
        doPush(context, contextMsg);
    }
}
