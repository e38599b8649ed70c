/*
 * A serializable record of one chat session's state that does not depend on the front end: who the
 * user is, which assistant and pages are involved, the available and current skills, and the
 * running task and flow. Each create factory reads the user, account, tenant and trace data from
 * the current RequestContext. It stores the new object through FlowCacheData.putContext under its
 * chatSessionId, so later code can look it up by that id. The factories differ in whether they
 * generate the session id and in which page, assistant and skill fields they fill. Two static
 * rules use the slideenv value to decide license checks and message enabling.
 */
package kd.ai.gai.core.engine;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.bos.context.RequestContext;

import org.apache.commons.lang3.StringUtils;

/**
 * 跟前端环境无关的上下文
 */
public class Context implements Serializable {
    private long userId;
    private String globalSessionId;

    private String chatSessionId;

    /**
     * A string trace id copied from RequestContext by every factory; it is separate from the
     * numeric traceId field below, which no factory sets.
     */
    private String chatTraceId;
    /**
     * 页面id
     */
    private String assistantPageId;
    /**
     * HTTPAPI推送数据的地址
     */
    private String callbackUrl;
    /**
     * 业务页面id
     */
    private String bizPageId;

    private String rootPageId;
    /**
     * 载体(助手)信息
     */
    private Assistant assistant;

    private SLIDEENV slideenv;

    /**
     * Defaults to "cosmicPC", and no factory changes it; only setClientType does.
     */
    private String clientType = "cosmicPC";

    private List<Skill> skillList;

    private Skill currentSkill;

    private String accountId;
    private String tenantId;
    private String userName;
    /**
     * No factory sets this numeric id, so it stays 0 unless setTraceId is called.
     */
    private long traceId;
    /**
     * A boxed Long, so unlike userId it can be null; no factory fills it.
     */
    private Long opUserId;
    private String opUserName;

    /**
     * 任务id
     */
    private String taskId;
    /**
     * agent/助手流程id
     */
    private long flowId;

    /**
     * Holds whatever a caller passes to setTime; no code in this class reads or sets it otherwise.
     */
    private long time;
    /**
     * 是否启用deepseek
     */
    private boolean enableDeepSeek = true;

    /**
     * Leaves slideenv null, so needCheckLicense returns true and messageIsEnable returns NO for
     * such an object.
     */
    public Context() {
    }

    public Context(SLIDEENV slideenv) {
        this.slideenv = slideenv;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getAssistantPageId() {
        return assistantPageId;
    }

    public void setAssistantPageId(String assistantPageId) {
        this.assistantPageId = assistantPageId;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public SLIDEENV getSlideenv() {
        return slideenv;
    }

    public void setSlideenv(SLIDEENV slideenv) {
        this.slideenv = slideenv;
    }

    public String getBizPageId() {
        return bizPageId;
    }

    public void setBizPageId(String bizPageId) {
        this.bizPageId = bizPageId;
    }

    public Assistant getAssistant() {
        return assistant;
    }

    public void setAssistant(Assistant assistant) {
        this.assistant = assistant;
    }

    public List<Skill> getSkillList() {
        return skillList;
    }

    public void setSkillList(List<Skill> skillList) {
        this.skillList = skillList;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getChatTraceId() {
        return chatTraceId;
    }

    public void setChatTraceId(String chatTraceId) {
        this.chatTraceId = chatTraceId;
    }

    public Skill getCurrentSkill() {
        return currentSkill;
    }

    public void setCurrentSkill(Skill currentSkill) {
        this.currentSkill = currentSkill;
    }

    /**
     * Generates a fresh session id by taking a random UUID and removing its four hyphens, leaving
     * 32 hex characters. This is the only factory that sets callbackUrl. A null assistant leaves
     * the assistant field null.
     */
    public static Context create(SLIDEENV slideenv, Assistant assistant, String callbackUrl) {
        RequestContext rc = RequestContext.get();
        Context context = new Context(slideenv);
        String chatSessionId = UUID.randomUUID().toString().replace("-", "");
        context.setChatSessionId(chatSessionId);
        context.setGlobalSessionId(rc.getGlobalSessionId());
        context.setUserId(rc.getCurrUserId());
        context.setUserName(rc.getUserName());
        context.setAccountId(rc.getAccountId());
        context.setTenantId(rc.getTenantId());
        context.setChatTraceId(rc.getTraceId());
        context.setCallbackUrl(callbackUrl);
        if (assistant != null) {
            context.setAssistant(assistant);
        }
        // Registering under the new id is what lets later code find this context from the session
        // id alone.
        FlowCacheData.putContext(chatSessionId, context);
        return context;
    }

    /**
     * Also generates a new 32-character session id. It builds an Assistant that carries only the
     * given id and leaves callbackUrl null.
     */
    public static Context create(SLIDEENV slideenv, long assistantId, String rootPageId, String assistantPageId, String bizPageId, List<Skill> processData) {
        RequestContext rc = RequestContext.get();
        Context context = new Context(slideenv);
        String chatSessionId = UUID.randomUUID().toString().replace("-", "");
        context.setChatSessionId(chatSessionId);
        context.setGlobalSessionId(rc.getGlobalSessionId());
        context.setUserId(rc.getCurrUserId());
        context.setUserName(rc.getUserName());
        context.setAccountId(rc.getAccountId());
        context.setTenantId(rc.getTenantId());
        context.setChatTraceId(rc.getTraceId());
        Assistant assistant = new Assistant();
        assistant.setId(assistantId);
        context.setAssistant(assistant);
        context.setRootPageId(rootPageId);
        context.setAssistantPageId(assistantPageId);
        context.setBizPageId(bizPageId);
        context.setSkillList(processData);
        FlowCacheData.putContext(chatSessionId, context);
        return context;
    }

    /**
     * Uses the caller's chatSessionId as given, with no empty check and no generation, and
     * registers the context under that id.
     */
    public static Context create(SLIDEENV slideenv, String chatSessionId, String rootPageId, long assistantId, String assistantPageId, String bizPageId, List<Skill> processData) {
        RequestContext rc = RequestContext.get();
        Context context = new Context(slideenv);
        context.setChatSessionId(chatSessionId);
        context.setGlobalSessionId(rc.getGlobalSessionId());
        context.setUserId(rc.getCurrUserId());
        context.setUserName(rc.getUserName());
        context.setAccountId(rc.getAccountId());
        context.setTenantId(rc.getTenantId());
        context.setChatTraceId(rc.getTraceId());
        Assistant assistant = new Assistant();
        assistant.setId(assistantId);
        context.setRootPageId(rootPageId);
        context.setAssistant(assistant);
        context.setAssistantPageId(assistantPageId);
        context.setBizPageId(bizPageId);
        context.setSkillList(processData);
        FlowCacheData.putContext(chatSessionId, context);
        return context;
    }

    /**
     * Generates a 32-character id only when chatSessionId is null or empty, so a caller can resume
     * a known session. The assistant is stored even when it is null.
     */
    public static Context create(SLIDEENV slideenv, Assistant assistant, String rootPageId, String assistantPageId, String bizPageId, List<Skill> processData, String chatSessionId) {
        RequestContext rc = RequestContext.get();
        Context context = new Context(slideenv);
        if (StringUtils.isEmpty(chatSessionId)) {
            chatSessionId = UUID.randomUUID().toString().replace("-", "");
        }
        context.setChatSessionId(chatSessionId);
        context.setGlobalSessionId(RequestContext.get().getGlobalSessionId());
        context.setUserId(RequestContext.get().getCurrUserId());
        context.setUserName(rc.getUserName());
        context.setAccountId(rc.getAccountId());
        context.setTenantId(rc.getTenantId());
        context.setChatTraceId(rc.getTraceId());
        context.setAssistant(assistant);
        context.setAssistantPageId(assistantPageId);
        context.setRootPageId(rootPageId);
        context.setBizPageId(bizPageId);
        context.setSkillList(processData);
        FlowCacheData.putContext(chatSessionId, context);
        return context;
    }

    /**
     * 用于API微服务调用模式
     */
    public static Context create4API() {
        // Builds a context in API_MSERVICE mode with an empty Assistant, so getAssistant is never
        // null here. No page ids, skills or callback url are set.
        RequestContext rc = RequestContext.get();
        Context context = new Context(SLIDEENV.API_MSERVICE);
        String chatSessionId = UUID.randomUUID().toString().replace("-", "");
        context.setChatSessionId(chatSessionId);
        context.setGlobalSessionId(RequestContext.get().getGlobalSessionId());
        context.setUserId(RequestContext.get().getCurrUserId());
        context.setUserName(rc.getUserName());
        context.setAccountId(rc.getAccountId());
        context.setTenantId(rc.getTenantId());
        context.setChatTraceId(rc.getTraceId());
        context.setAssistant(new Assistant());
        FlowCacheData.putContext(chatSessionId, context);
        return context;
    }

    /**
     * 是否检查授权
     */
    public static boolean needCheckLicense(Context context) {
        // Returns false only for PLAYGROUND, ASSISTANT and AGENT; for example, an API_MSERVICE
        // context from create4API returns true, and so does one whose slideenv is null.
        return !(context.getSlideenv() == SLIDEENV.PLAYGROUND || context.getSlideenv() == SLIDEENV.ASSISTANT || context.getSlideenv() == SLIDEENV.AGENT);
    }

    public EnableEnum messageIsEnable() {
        // Returns YES only for MAIN, H5 and HTTP_API; for example, API_MSERVICE gives NO.
        return this.slideenv == SLIDEENV.MAIN || this.slideenv == SLIDEENV.H5 || this.slideenv == SLIDEENV.HTTP_API ? EnableEnum.YES : EnableEnum.NO;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getTraceId() {
        return traceId;
    }

    public void setTraceId(long traceId) {
        this.traceId = traceId;
    }

    public Long getOpUserId() {
        return opUserId;
    }

    public void setOpUserId(Long opUserId) {
        this.opUserId = opUserId;
    }

    public String getOpUserName() {
        return opUserName;
    }

    public void setOpUserName(String opUserName) {
        this.opUserName = opUserName;
    }

    /**
     * taskId and flowId have no separate setters; putTask is the only place that assigns them, and
     * it sets both together.
     */
    public String getTaskId() {
        return taskId;
    }

    public long getFlowId() {
        return flowId;
    }

    public boolean isEnableDeepSeek() {
        return enableDeepSeek;
    }

    public void setEnableDeepSeek(boolean enableDeepSeek) {
        this.enableDeepSeek = enableDeepSeek;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Returns this, so a call can be chained onto a factory, for example
     * create4API().putTask(flowId, taskId).
     */
    public Context putTask(long flowId, String taskId) {
        this.taskId = taskId;
        this.flowId = flowId;
        return this;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }
}
