/*
 * Serves the business-facing assistant API: listing assistants, opening chat sessions, sending
 * messages, stopping a running answer and recording feedback. Each session is a Context kept in
 * FlowCacheData under its chat session id. newSession creates and fills that context; chat,
 * stopChat and feedBack load it again and reject any caller whose user id differs from the one
 * stored in it. Opening a session and sending feedback go through checkAssistantPermission, while
 * chat repeats only the license, existence and enable checks. Picture references are turned into
 * base64 strings through one shared local cache, so each image is downloaded at most once while
 * its entry lives.
 */
package kd.ai.gai.core.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.dto.CallBackInfo;
import kd.ai.gai.core.domain.dto.ChatParams;
import kd.ai.gai.core.domain.dto.FeedParams;
import kd.ai.gai.core.domain.dto.NewSessionParams;
import kd.ai.gai.core.domain.dto.StopParams;
import kd.ai.gai.core.domain.op.UserFeedbackEventParams;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.service.op.IUserFeedbackService;
import kd.ai.gai.core.sse.cache.SSEIteratorCache;
import kd.ai.gai.core.sse.iterator.ChatIterator;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.GaiLicenseUtils;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

public class GaiCosmicAppService implements Serializable {

    private static Log log = LogFactory.getLog(GaiCosmicAppService.class);

    /**
     * Created lazily by getCache with double-checked locking; volatile makes the fully built cache
     * visible to other threads.
     */
    private static volatile LocalMemoryCache CACHE;

    public static final String ASS_BIZ_APP_ID = "3ACHGCGWU9MJ";
    public static final String TABLE = "gai_gpt_assistant_config";
    /**
     * Ten minutes in milliseconds (10 * 60 * 1000 = 600000), given to every ChatIterator that chat
     * registers for a streamed answer.
     */
    private static final int SSE_TIMEOUT = 10 * 60 * 1000;

    public static LocalMemoryCache getCache() {
        if (CACHE == null) {
            synchronized (GaiCosmicAppService.class) {
                if (CACHE == null) {
                    CACHE = createCache();
                }
            }
        }
        return CACHE;
    }

    /**
     * Builds the picture cache: picture reference as key, base64 text as value, at most 100 items.
     * Only getCache stores the result; a direct call goes to the cache factory again.
     */
    public static LocalMemoryCache createCache() {
        CacheConfigInfo cacheConfigInfo = new CacheConfigInfo();
        cacheConfigInfo.setMaxItemSize(100);
        cacheConfigInfo.setTimeout(300 * 60);//5个小时
        CacheFactory cacheFactory = CacheFactory.getCommonCacheFactory();
        return cacheFactory.$getOrCreateLocalMemoryCache("kd_gai_ass", "pic_base64_data", cacheConfigInfo);
    }

    /**
     * Returns the base64 form of the image behind pic and downloads only when the cache lacks that
     * key. It returns null for empty input, for a failed download and for an entry gone before the
     * read. Failures are not cached, so a failing reference is downloaded again on every call.
     */
    public static String getCachedBase64Pic(String pic) {
        //下载图片数据，并转base64编码
        if (StringUtils.isEmpty(pic)) {
            return null;
        }
        LocalMemoryCache cache = getCache();
        if (!cache.contains(pic)) {
            try {
                String base64Pic = GaiUtils.getImageBase64ByIO(pic);
                cache.put(pic, base64Pic);
            } catch (Exception e) {
                log.error("图片下载失败", e);
                return null;
            }
        }
        // The value is read back from the cache because on a hit no local copy exists; an entry
        // removed meanwhile yields null here.
        Object cachedBase64Pic = cache.get(pic);
        if (cachedBase64Pic != null) {
            return cachedBase64Pic.toString();
        }
        return null;
    }


    /**
     * 业务api上的，获取助手列表
     */
    public static List<Assistant> getAssistants() {
        // Each assistant's picture field is overwritten in place, so callers get base64 text or
        // null instead of the stored reference.
        List<Assistant> assistantList = AssistantService.getList();
        for (Assistant assistant : assistantList) {
            String pic = assistant.getPicture();
            assistant.setPicture(getCachedBase64Pic(pic));
        }
        return assistantList;
    }


    /**
     * Creates the session context, checks that the current user may use the assistant and finds
     * the skills the user's BLG list allows. It returns the session id together with a display
     * list of those skills. The context is created before the permission check runs.
     */
    public static Map<String, Object> newSession(NewSessionParams newSessionParams) {
        log.info("new Session:{}", JSONObject.toJSONString(newSessionParams));
        long assistantId = newSessionParams.getAssistantId();
        String callbackUrl = newSessionParams.getCallbackUrl();
        // With no callback URL, the serialized CallBackInfo takes its place, so the context's
        // callback field holds either a URL or JSON text.
        if (StringUtils.isEmpty(callbackUrl)) {
            callbackUrl = JSON.toJSONString(newSessionParams.getCallBackInfo());
        }
        String clientType = newSessionParams.getClientType();
        String chatSessionId = GaiUtils.newContext4CosmicApp(assistantId, clientType, callbackUrl);

        long userId = RequestContext.get().getCurrUserId();
        List<String> blgs = GaiLicenseUtils.getUserBLG(userId);

        log.info("blgs: {}", blgs.toString());
        checkAssistantPermission(assistantId, userId);
        List<Skill> skillList = SkillService.getPermissionList(assistantId, "", blgs);

        // 有技能但均无权限时报错
        if(CollectionUtils.isEmpty(skillList)) {
            // Skills are read again without the BLG filter. An assistant whose skills are all
            // filtered out fails here, while an assistant with no skills at all still gets a
            // session with an empty list.
            List<Skill> skillListNotCheckBlg = SkillService.getList(assistantId,false);
            if(CollectionUtils.isNotEmpty(skillListNotCheckBlg)) {
                throw new KDBizException(Errors.skillIsNullError());
            }
        }

        Context context = FlowCacheData.getContext(chatSessionId);
        context.setSkillList(skillList);

        // opPhone is Base64-encoded. When it is empty or matches no user the map is empty, so the
        // operator user id becomes null.
        Map<String, Long> userInfoByPhone = getUserInfoByPhone(newSessionParams.getOpPhone());
        context.setOpUserId(userInfoByPhone.get("userId"));
        context.setOpUserName(newSessionParams.getOpUserName());

        // The changed context is stored again under the same session id, so later chat calls see
        // the skill list and the operator.
        FlowCacheData.putContext(chatSessionId, context);

        List<Map<String, Object>> skillMapList = new ArrayList<>(10);

        if(skillList == null){
            skillList = new ArrayList<>();
        }

        for (Skill skill : skillList) {
            Map<String, Object> item = new HashMap<>();
            item.put("id", skill.getId());
            item.put("name", skill.getName());
            item.put("number", skill.getNumber());
            // Every skill needs a non-null type here, or toString throws.
            item.put("type", skill.getType().toString());
            String pic = skill.getPicture();
            item.put("picture", getCachedBase64Pic(pic));
            skillMapList.add(item);
        }

        Map<String, Object> result = new HashMap<>();
        result.put("sessionId", chatSessionId);
        result.put("skills", skillMapList);

        return result;
    }


    /**
     * Keeps only PROCESS and AGENT skills whose ids GPTLicenseHelper reports as licensed; skills
     * of any other type are dropped. Example: agent 5, process 7 and agent 9 with only 5 and 7
     * licensed gives [5, 7]. Skill ids must parse as long.
     */
    private static List<Skill> getAgentListByCheckLic(List<Skill> skillList){

        //过滤出agent类型和process类型
        Set<Long> processIdList = skillList.stream()
                .filter(skill -> skill.getType() == Skill.Type.PROCESS)
                .map(skill -> Long.valueOf(skill.getId()))
                .collect(Collectors.toSet());

        Set<Long> agentIdList = skillList.stream()
                .filter(skill -> skill.getType() == Skill.Type.AGENT)
                .map(skill -> Long.valueOf(skill.getId()))
                .collect(Collectors.toSet());

        // 校验agent的pk是否有有效的license
        Set<Long> usedSkillIdList =  GPTLicenseHelper.getUseBizIds(GaiFormIdEnum.GAI_AGENT.getId(), agentIdList);
        usedSkillIdList.addAll(GPTLicenseHelper.getUseBizIds(GaiFormIdEnum.GAI_PROCESS.getId(), processIdList));
        log.info("usedSkillIdList: {}",usedSkillIdList.toString());

        skillList = skillList.stream().filter(skill -> usedSkillIdList.contains(Long.valueOf(skill.getId()))).collect(Collectors.toList());

        return skillList;
    }



    /**
     * The checks run in a fixed order: license, record exists, permission (only for assistants not
     * marked all-staff), then the enable flag. So a disabled all-staff assistant fails with
     * ASSISTANT_IS_DISABLE, while a disabled restricted assistant the user cannot see fails with
     * USER_NO_ASSISTANT first.
     */
    public static void checkAssistantPermission(long assistantId, long userId) {
        log.info("assistantId is {}", assistantId);

//        校验是否购买了
        if (!GPTLicenseHelper.checkLic("gai_assistant",assistantId)) {
            throw new KDBizException(Errors.USER_BLG_ISNULL);
        }

//        查出是否是全员助手
        QFilter idFilter = new QFilter("id", "=", assistantId);

        DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                TABLE,
                "allstaffassistant,enable",
                new QFilter[]{idFilter});

        if (dynamicObject == null) {
            throw new KDBizException(Errors.ASSISTANT_ISNULL);
        }

        boolean isAllStaff = dynamicObject.getBoolean("allstaffassistant");
        boolean enable = dynamicObject.getBoolean("enable");
//      校验用户是否有权限(0:没有设置权限,1:只有功能权限,可顶级机构下所有助手,2:++数据权限)
        if (!isAllStaff) {

            try {
                // A null filter means the user has no data rule, and the function permission
                // decides alone. Otherwise the assistant must match both its id and the data-rule
                // filter.
                QFilter permissionFilter = PermissionServiceHelper.getDataPermWithOrg(userId, ASS_BIZ_APP_ID, TABLE);

                if (permissionFilter == null) {
                    boolean hasPermission = PermissionServiceHelper.checkPermission(userId, ASS_BIZ_APP_ID, TABLE, "47150e89000000ac");
                    if (!hasPermission) {
                        log.info("用户未设置数据规则,且无功能权限,只能查询全员助手,userId:[{}]", userId);
                        throw new KDBizException(Errors.USER_NO_ASSISTANT);
                    } else {
                        log.info("用户未设置数据规则,但有功能权限,可查询所有助手,userId:[{}]", userId);
                    }
                } else {
                    List<QFilter> filters = Lists.newArrayList();
                    filters.add(idFilter);
                    filters.add(permissionFilter);
                    log.info("用户设置了数据规则,获取权限Filter成功,userId:[{}],permissionFilter:{}", userId, JSON.toJSONString(permissionFilter));
                    DynamicObject dynamicObjects = QueryServiceHelper.queryOne(TABLE, "enable",
                            filters.toArray(new QFilter[0]));
                    if (dynamicObjects == null) {
                        throw new KDBizException(Errors.USER_NO_ASSISTANT);
                    }
                }

            } catch (KDBizException e) {
                // Business exceptions from the checks above pass through unchanged. Any other
                // failure is logged and replaced by GET_PERMISSION_ERROR, so callers always get a
                // KDBizException.
                throw e;
            } catch (Exception e) {
                log.error("获取权限Filter异常,userId:[{}]", userId, e);
                throw new KDBizException(Errors.GET_PERMISSION_ERROR);
            }
        }
//        校验是否启用
        if (!enable) {
            throw new KDBizException(Errors.ASSISTANT_IS_DISABLE);
        }
    }
    /**
     * Lighter check for an assistant already bound to a session: license, existence and the enable
     * flag only, with no data or function permission check.
     */
    public static void checkAssistantForChat(long assistantId, long userId) {
        log.info("assistantId is {}", assistantId);

//        校验是否购买了
        if (!GPTLicenseHelper.checkLic("gai_assistant",assistantId)) {
            throw new KDBizException(Errors.USER_BLG_ISNULL);
        }

//        查出是否是可用
        QFilter idFilter = new QFilter("id", "=", assistantId);

        DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                TABLE,
                "allstaffassistant,enable",
                new QFilter[]{idFilter});

        if (dynamicObject == null) {
            throw new KDBizException(Errors.ASSISTANT_ISNULL);
        }
//        校验是否启用
        boolean enable = dynamicObject.getBoolean("enable");
        if (!enable) {
            throw new KDBizException(Errors.ASSISTANT_IS_DISABLE);
        }
    }

    /**
     * Validates the query and finds or opens the session. It checks the session's owner and
     * assistant, stores the callback and trace ids, resolves the skill and runs the handler chain.
     * The reply carries only ids plus, for a FAKE_OK result, the error message.
     */
    public static Map<String, Object> chat(ChatParams chatParams) {
        log.info("chatParams:{}", JSONObject.toJSONString(chatParams));
        if (StringUtils.isEmpty(chatParams.getMessage().getQuery())) {
            throw new KDBizException(Errors.noUserInputError());
        }

        String chatSessionId = chatParams.getSessionId();
        String chatTraceId = chatParams.getChatTraceId();
        // Without a session id, a new session for assistant 10000 is opened with this request's
        // callback settings, and the full permission checks of newSession apply.
        if(StringUtils.isEmpty(chatSessionId)) {
            NewSessionParams newSessionParams = new NewSessionParams();
            newSessionParams.setAssistantId(10000L);
            newSessionParams.setCallbackUrl(chatParams.getCallbackUrl());
            newSessionParams.setCallBackInfo(chatParams.getCallbackInfo());
            Map<String, Object> newSessionResultMap = GaiCosmicAppService.newSession(newSessionParams);
            chatSessionId = (String) newSessionResultMap.get("sessionId");
        }
        if(StringUtils.isEmpty(chatTraceId)) {
            chatTraceId = RequestContext.get().getTraceId(); //chatTraceid 默认使用monitor的traceid
        }
        ChatParams.Message message = chatParams.getMessage();
        String callbackUrl = chatParams.getCallbackUrl();
        CallBackInfo callBackInfo = chatParams.getCallbackInfo();
        Context context = FlowCacheData.getContext(chatSessionId);
        // A context with a blank session id counts as expired or unknown and is answered with
        // error code -201.
        if (StringUtils.isBlank(context.getChatSessionId())) {
            ErrorCode errSessionOutTime = new ErrorCode("-201", "session过期");
            throw new KDBizException(errSessionOutTime);
        }
        // Only the user who opened the session may chat in it.
        if (context.getUserId() != RequestContext.get().getCurrUserId()) {
            throw new KDBizException(Errors.ASSISTANT_USER_ERROR);
        }

        // 校验会话中的助手是否可用
        Assistant assistantInContext = context.getAssistant();
        if(assistantInContext != null){
            long userId = RequestContext.get().getCurrUserId();
            checkAssistantForChat(assistantInContext.getId(),userId);
        }

        // CallBackInfo is applied first and a non-empty callbackUrl then overwrites it, so the URL
        // wins when both are given. With neither, the context keeps its earlier callback.
        if (callBackInfo != null && StringUtils.isNotEmpty(JSON.toJSONString(callBackInfo))) {
            context.setCallbackUrl(JSON.toJSONString(callBackInfo));
        }
        if (StringUtils.isNotEmpty(callbackUrl)) {
            context.setCallbackUrl(callbackUrl);
        }
        context.setChatTraceId(chatTraceId);
        FlowCacheData.putContext(chatSessionId, context);
        // Without a callback the answer goes out as the SSE stream of this request (PushMsgService, StopParams.sseRequestTraceId).
        if (StringUtils.isEmpty(context.getCallbackUrl())) {
            // Registered under the session id and this request's trace id; stopChat later refers
            // to it through the SSE request trace id.
            SSEIteratorCache.put(chatSessionId, RequestContext.get().getTraceId(), new ChatIterator(SSE_TIMEOUT));
        }
        log.info("chatTraceId:{} monitorTraceId:{}", context.getChatTraceId(), RequestContext.get().getTraceId());
        String input = message.getQuery();
        // The skill type text is upper-cased and must name a Skill.Type constant, e.g. "agent"
        // becomes AGENT. Unknown text makes valueOf throw IllegalArgumentException.
        Skill.Type skillType = StringUtils.isEmpty(message.getSkillType()) ? null : Skill.Type.valueOf(message.getSkillType().toUpperCase());
        // An explicit skill id wins; only when it is absent or 0 is the skill number looked up. A
        // non-numeric id throws NumberFormatException.
        long skillId = StringUtils.isEmpty(message.getSkillId()) ? 0 : Long.parseLong(message.getSkillId());
        if(skillId == 0) {
            skillId = SkillService.getIdByNumber(skillType, message.getSkillNumber());
        }
        // With no skill chosen and an assistant whose promptId is 0, the assistant is reloaded, or
        // replaced by an empty Assistant if none is found. The context was already stored at
        // putContext above, so this change reaches only the handler run of this call.
        if(skillId == 0 && context.getAssistant() != null && context.getAssistant().getPromptId() == 0 ) {
            Assistant assistant = AssistantService.getOne(context.getAssistant().getId());
            assistant = (assistant == null) ? new Assistant() : assistant;
            context.setAssistant(assistant);
        }

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setSkillId(skillId);
        chatMessage.setSkillType(skillType);
        chatMessage.setUserInput(input);
        chatMessage.setChatSessionId(chatSessionId);
        chatMessage.setInParaMap(chatParams.getMessage().getInputParams());

        Result result = HandlerFactory.runHandler(context, chatMessage);
        Map<String, Object> resultMap = new HashMap<>();
        // For FAKE_OK the reply carries the LLM_ERROR code with the result's message, and a
        // waiting-done notice is pushed. For any other result the map holds only the ids added
        // below.
        if (result.getErrorCode().equals(Errors.FAKE_OK)) {
            resultMap = ResultVoHelper.buildFakeErrMsg(Errors.LLM_ERROR.getCode(), result.getErrorCode().getMessage(),
                    chatSessionId);
            PushMsgService.pushWaitingDone(context);
        }
        resultMap.put("traceId",chatTraceId);
        resultMap.put("traceProcessId",getFlowTraceId(context,result));
        Map<String, String> data = result.getData();
        // runId falls back to an empty string when the handler returns no data or no runId.
        resultMap.put("runId",data != null ? data.getOrDefault("runId","") : "");
        resultMap.put("chatSessionId", chatSessionId);
        return resultMap;
    }

    /**
     * Prefers the result's own trace id. Otherwise it reads the flow trace id stored in the
     * session's app cache under the key TraceUtil derives from the flow id; this can still be
     * null.
     */
    private static String getFlowTraceId(Context context,Result result) {
        String traceId = result.getTraceId();
        if(StringUtils.isEmpty(traceId)) {
            IAppCache appCache = EngineCache.getAppCache(context.getChatSessionId());
            traceId = (String)appCache.get(TraceUtil.flowTraceKey(context.getFlowId()), String.class);
        }
        return traceId;
    }

    /**
     * Checks that the caller owns the session, then runs the full permission check on the
     * assistant id given in the request, not on the one in the context. The feedback is reported
     * with the context's slideenv.
     */
    public static String feedBack(FeedParams feedParams) {
        log.info("feedParams:{}", JSONObject.toJSONString(feedParams));

        Context context = FlowCacheData.getContext(feedParams.getChatSessionId());
        if (context.getUserId() != RequestContext.get().getCurrUserId()) {
            throw new KDBizException(Errors.ASSISTANT_USER_ERROR);
        }
        checkAssistantPermission(feedParams.getAssistantId(), context.getUserId());

        IUserFeedbackService userFeedbackService = IUserFeedbackService.create();
        userFeedbackService.reportUserFeedback(new UserFeedbackEventParams(context.getSlideenv(), feedParams));

        return "ok";
    }
    /**
     * Decodes the Base64 phone and looks the user up in bos_user, first through the cache and then
     * through loadSingle. Returns userId and orgId, or an empty map when the phone is empty or
     * unmatched. Invalid Base64 throws IllegalArgumentException, and decoding uses the platform
     * default charset.
     */
    public static Map<String, Long> getUserInfoByPhone(String phone) {
        Map<String, Long> userOrg = new HashMap<>();
        if (!StringUtils.isEmpty(phone)) {
            String realPhone = new String(Base64.getDecoder().decode(phone));
            log.info("realPhone:{}", realPhone);
            QFilter filterUser = new QFilter("phone", "=", realPhone);
            QFilter[] filterUsers = new QFilter[]{filterUser};
            String selectFileds = "id,fuid,number,name,phone";
            Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache(
                    "bos_user",
                    selectFileds,
                    filterUsers
            );
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(userMap)) {
                // When several users share a phone, the first key of the returned map is taken.
                // The cast unboxes the key, so it must be a Long id.
                long userId = (long) userMap.keySet().iterator().next();
                long orgId = UserServiceHelper.getUserMainOrgId(userId);
                userOrg.put("userId", userId);
                userOrg.put("orgId", orgId);
                log.info("userId{}orgId{}", userId, +orgId);
            } else {
                DynamicObject useap = BusinessDataServiceHelper.loadSingle(
                        "bos_user",
                        selectFileds,
                        filterUsers

                );
                if (useap != null) {
                    long userId = useap.getLong("id");
                    long orgId = UserServiceHelper.getUserMainOrgId(userId);
                    userOrg.put("userId", userId);
                    userOrg.put("orgId", orgId);
                    log.info("2userId{}orgId{}", userId, +orgId);
                }
            }
        }

        return userOrg;
    }


    /**
     * Checks that the session exists and belongs to the caller, then hands a StopStreamMessage to
     * the handler chain. The message carries the task id and the trace id under which chat
     * registered the stream. The handler's result is ignored; without an exception the method
     * always returns "ok".
     */
    public static String stopChat(StopParams stopParams) {
        String chatSessionId = stopParams.getSessionId();
        String taskId = stopParams.getTaskId();
        Context context = FlowCacheData.getContext(chatSessionId);
        if (org.apache.commons.lang3.StringUtils.isBlank(context.getChatSessionId())) {
            log.error("Context not found by chatSessionId:[{}]", chatSessionId);
            throw new KDBizException(Errors.NO_CONTEXT);
        }
        if (context.getUserId() != RequestContext.get().getCurrUserId()) {
            throw new KDBizException(Errors.ASSISTANT_USER_ERROR);
        }
        StopStreamMessage stopStreamMessage = new StopStreamMessage();
        stopStreamMessage.setTaskId(taskId);
        stopStreamMessage.setSseRequestTraceId(stopParams.getSseRequestTraceId());
        log.info("stopStreamMessage:{}", JSONObject.toJSONString(stopStreamMessage));
        HandlerFactory.runHandler(context, stopStreamMessage);
        return "ok";
    }
}
