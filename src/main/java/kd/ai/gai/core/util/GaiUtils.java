/*
 * Static helpers for an assistant sidebar inside a form-based UI. They create chat session
 * contexts and register them by root page id. They find the current business page and app from the
 * main view's "tabap" tab. They start processes (skills) by id or number, build the front-end init
 * config, and provide small string, JSON, URL and image utilities. The slide and portal factories
 * store the context's chatSessionId in the view's page cache and record a RootPageIdContext in
 * FlowCacheData; openApp can register cross-page data under the same root page id beforehand.
 * getInitGaiConfig is the only writer of START_PROCESS_MAP in this class, so startProcessIfHas
 * starts nothing unless that config call ran first on the same view.
 */
package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.audio.AudioServiceHelper;
import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.ChatUser;
import kd.ai.gai.core.domain.dto.agent.Question;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.domain.vo.SuggestedAskData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.enuz.BLG;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.helper.GptPrivacyHelper;
import kd.ai.gai.core.service.AssistantService;
import kd.ai.gai.core.service.ProcessService;
import kd.ai.gai.core.service.SkillService;
import kd.ai.gai.core.service.agent.AgentService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.util.io.ByteArrayOutputStream;

public class GaiUtils {
    private static final Log log = LogFactory.getLog(GaiUtils.class);
    /**
     * Page cache key under which every context factory here stores the chat session id of the view
     * it was called with.
     */
    public static final String CHAT_SESSION_ID = "chatSessionId";
    public static final String CONTROL_STATES = "controlstates";
    /**
     * Page cache key holding the JSON text of the whole custom parameter map; getInitGaiConfig
     * writes it and startProcessIfHas reads it back.
     */
    public static final String START_PROCESS_MAP = "startProcessData";
    /**
     * Custom parameter key for the slide environment; the value may be a SLIDEENV instance or its
     * name as a String, and the readers below handle both.
     */
    public static final String SLIDE = "slideEnv";
    /**
     * Data URL prefix added by getImageBase64ByIO; it always declares PNG, whatever format the
     * read bytes have.
     */
    public static final String IMAGE_PER = "data:image/png;base64,";

    /**
     * Copies each entry with String.valueOf, so a null value becomes the text "null" and nested
     * objects become their toString text; json must be non-null, as there is no null guard like
     * the one in convertToStringMap.
     */
    public static Map<String, String> toMap(JSONObject json) {
        // 创建一个HashMap来存储结果
        Map<String, String> map = new HashMap<>(16);

        // 遍历JSONObject中的每个条目
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            // 获取键
            String key = entry.getKey();
            // 获取值
            Object value = entry.getValue();

            // 将值转换为字符串表示
            String stringValue = String.valueOf(value);

            // 将键值对添加到Map中
            map.put(key, stringValue);
        }

        // 返回包含转换后键值对的Map
        return map;
    }

    /**
     * Joins pairs as key=value with '&' between them, form-encoding both sides in UTF-8, e.g. {"a
     * b":"x&y"} gives "a+b=x%26y"; an empty map gives "", pair order follows the map's iteration
     * order, and a null key or value makes URLEncoder throw.
     */
    public static String buildUrlQueryString(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();


        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every JVM must support, so this wrapper is not expected to be
            // reached.
            throw new KDBizException("UTF-8 encoding not supported.");
        }

        return sb.toString();
    }

    /**
     * 将Map<String, Object>转换为Map<String, String>
     *
     * @param origin 原始Map，其中的value值可以是任意类型的对象。
     * @return 返回一个新的Map，其中的value值都被转换为字符串。
     */
    public static Map<String, String> convertToStringMap(Map<String, Object> origin) {
        // 处理原始Map为null的情况，返回一个空的Map
        if (origin == null)
        {
            // A null input yields a new mutable empty map rather than null, so callers can add to
            // the result directly.
            return new HashMap<>();
        }

        // 创建一个新的Map，用于存储转换后的结果
        Map<String, String> result = new HashMap<>(16);
        // 遍历原始Map的所有条目，将每个Object类型的value转换为String
        for (Map.Entry<String, Object> entry : origin.entrySet())
        {
            String key = entry.getKey();
            Object value = entry.getValue();
            // 使用String.valueOf()方法将Object转换为String，这样可以处理任何类型的value
            String strValue = String.valueOf(value);
            // A null value is stored as the four-letter text "null", not as a null entry.
            result.put(key, strValue);
        }
        return result;
    }

    public static void showBillForm(IFormView form, String appId, String entityNumber, String pkId,
                                    String crossPageData, Map<String, Object> gaiParams, String showType) {
        // Pure delegation; note that the form moves from first to fourth position in the argument
        // list.
        ShowFormUtil.openBill(appId, entityNumber, pkId, form, crossPageData, gaiParams, showType);
    }

    /**
     * appId is used both to look up AppInfo and as the "appNumber" parameter; the app's home page
     * id acts as the root page id for any cross-page data.
     */
    public static void openApp(IFormView form, String appName, String appId, String applicationId, String model,
                               String crossPageData) {
        // 如果是应用, appName= 应用主入口名称; appnumber= 应用编码; applicationid= 应用id.
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        String mainPageId = appInfo.getHomeId();
        if (!StringUtils.isEmpty(crossPageData)) {
            // crossPageData must be a JSON object; its members are read into a String map.
            Map<String, String> map = JSON.parseObject(crossPageData, new TypeReference<Map<String, String>>() {
            });
            // The context is registered with no chat session id yet; newContextInSlide later finds
            // it by the same root page id and only sets the session id, so the cross-page map
            // survives.
            RootPageIdContext ctx = new RootPageIdContext(mainPageId, null, map);

            // 提前登记跨页数据与 rootPageId 的关联
            FlowCacheData.putRootPageId2ChatSessionId(mainPageId, ctx);
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pc_main_console");
        formShowParameter.setCaption(appName);
        formShowParameter.setCustomParam("appNumber", appId);
        formShowParameter.setCustomParam("source", applicationId);
        formShowParameter.setCustomParam("entityNumber", model);
        formShowParameter.setCustomParam("crossPageData", crossPageData);
        // The main console form opens in a new window, carrying the app number, application id,
        // entity number and raw crossPageData as custom parameters.
        formShowParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        form.showForm(formShowParameter);
    }

    public static String getAppIdByPageId(String pageId) {
        // The view is fetched without plugins from the current session; each missing link in view,
        // model and entity type raises its own error naming the failed step.
        SessionManager sm = SessionManager.getCurrent();
        IFormView fv = sm.getViewNoPlugin(pageId);

        if (fv == null) {
            throw new KDBizException(Errors.getAppIdError(pageId, "form view"));
        }

        IDataModel model = fv.getModel();

        if (model == null) {
            throw new KDBizException(Errors.getAppIdError(pageId, "data model"));
        }

        MainEntityType entityType = model.getDataEntityType();

        if (entityType == null) {
            throw new KDBizException(Errors.getAppIdError(pageId, "main entity type"));
        }

        return entityType.getAppId();
    }

    public static void startProcess(long processId, Context context, Map<String, String> startProcessDataMap, String human) {
        // Unlike the by-number overload, this path does not check the context's skill list before
        // starting.
        kd.ai.gai.core.domain.dto.Process process = ProcessService.getProcessById(processId);
        if (process == null) {
            log.info("流程 processId :{}不存在", processId);
            throw new KDBizException("流程 processId ：" + processId + "不存在");
        }
        startProcess(process, context, startProcessDataMap, human);

    }


    public static void startProcess(String processNumber, Context context, Map<String, String> startProcessDataMap, String human) {

        kd.ai.gai.core.domain.dto.Process process = ProcessService.getProcessByNumber(processNumber);
        if (process == null) {
            log.info("流程 processId :{}不存在", processNumber);
            throw new KDBizException("流程 processId ：" + processNumber + "不存在");
        }

        // Permission rule: the process may start only if its id, as a decimal string, is among the
        // ids of the context's skills; a null or empty list denies every process.
        List<Skill> skillList = context.getSkillList();
        if (skillList != null && !skillList.isEmpty()) {
            List<String> skillIdList = context.getSkillList().stream().map(Skill :: getId).collect(Collectors.toList());
            // 该流程在list里面，用户有权限启动
            if (skillIdList.contains(process.getId() + "")) {
                startProcess(process, context, startProcessDataMap, human);
            } else {
                // The error text lists the license groups the process needs, read from a
                // comma-separated id list; when none are stored, a fixed single id is used.
                String blgs = process.getBlgs(); //130,606
                if (blgs == null) {
                    blgs = "606";
                }
                String[] blgidArr = blgs.split(",");
                StringBuilder tips = new StringBuilder("启动").append(processNumber).append("技能失败，没有助手");
                for (String blgId : blgidArr) {
                    // Each entry must be a plain number, so a list with spaces such as "130, 606"
                    // makes parseLong throw NumberFormatException instead of producing the tip.
                    long bldId = Long.parseLong(blgId);
                    BLG blg = BLG.parse(bldId);
                    // The assert only runs with assertions enabled; otherwise an id that BLG.parse
                    // does not know leads to a NullPointerException on the next line.
                    assert blg != null;
                    tips.append(blg.name()).append('或');
                }
                String tipString = tips.toString();
                // Whenever the loop finishes, the text ends with the separator; it is cut off and
                // the contact-the-administrator suffix appended, e.g. two ids give
                // "…A或B许可，请联系管理员。".
                if (tipString.endsWith("或")) {
                    tipString = tipString.substring(0, tipString.length() - 1);
                    tipString = tipString + "许可，请联系管理员。";
                }
                log.info(tipString);
                throw new KDBizException(tipString);
            }
        } else {
            log.info("该用户没有权限启动该流程（该用户没有权限启动任何流程）");
            throw new KDBizException("该用户没有权限启动该流程");
        }
    }


    /**
     * 启动一个process
     *
     * @param process              待启动的流程
     * @param startProcessDataMap 传给流程的入参
     * @param human                可以输入的文字
     */

    public static void startProcess(kd.ai.gai.core.domain.dto.Process process, Context context, Map<String, String> startProcessDataMap, String human) {
        // Builds a PROCESS-typed chat message carrying the process id, the context's session id,
        // the input map and optional user text, then runs it through HandlerFactory.
        ChatMessage msg = new ChatMessage();
        msg.setSkillId(process.getId());
        msg.setSkillType(Skill.Type.PROCESS);
        msg.setUserInput(human);
        msg.setChatSessionId(context.getChatSessionId());
        msg.setInParaMap(startProcessDataMap);

        Result result = HandlerFactory.runHandler(context, msg);
        // The handler result is only logged as JSON; callers get no return value and learn of
        // failure only through exceptions.
        log.info("启动流程process ({})：{}", process.getNumber(), JSON.toJSON(result));
    }

    // 获取当前业务页面的pageId
    public static String getCurrentBizPageId(IFormView form) {
        // Without a main view the page is standalone: the parent view's page id is returned, or
        // null when there is no parent either.
        IFormView prnt = form.getMainView();
        if (null == prnt) {
            if (form.getParentView() == null) {
                return null;
            }
            return form.getParentView().getPageId();
        }
        // With a main view, the current tab key of the "tabap" control decides the result.
        Tab tab = prnt.getControl("tabap");
        String curTabKey = tab.getCurrentTab();
        // 应用tab 是 "main"; 列表是0+32字符拼起来的长串.
        // 所以一个表单的pageId的长度要小于30,就是在应用tab节点,就是main
        if (curTabKey != null && curTabKey.length() < 30) {
            if (org.apache.commons.lang3.StringUtils.contains(curTabKey, "wftask")) {
                return "wftask";
            } else {
                return "main";
            }
        }

        // For a long key, the tab's own view is looked up; if it has a "_submaintab_" control,
        // that sub tab's current key is the business page id, otherwise the tab view's page id.
        IFormView view = form.getViewNoPlugin(curTabKey);
        if (view == null) {
            return null;
        }
        Tab subTab = view.getControl("_submaintab_");
        if (subTab != null) {
            return subTab.getCurrentTab();
        }

        return view.getFormShowParameter().getPageId();
    }

    public static void startProcessIfHas(Context context, IFormView view) {
        // Nothing is cached unless getInitGaiConfig found a process number among the form's open
        // parameters.
        String startProcessMapCache = view.getPageCache().get(START_PROCESS_MAP);
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(startProcessMapCache)) {
            return;
        }

        Map<String, String> map = JSON.parseObject(startProcessMapCache, new TypeReference<Map<String, String>>() {
        });
        // The "processNumber" key is read first, then "startProcessNumber". The whole cached map,
        // including all other form parameters, is passed as the process input.
        String processNumber = map.get("processNumber");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(processNumber)) {
            processNumber = map.get("startProcessNumber");
        }
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(processNumber)) {
            log.info("map缓存中的processNumber不存在：{}", map);
            return;
        } else {
            // No user text is passed, and the permission check of the by-number overload still
            // applies.
            startProcess(processNumber, context, map, null);
        }
    }

    /**
     * Fetches the current user's license groups; ASSISTANT uses SkillService.getList, every other
     * environment uses getPermissionList. Callers pass an app id, or "main"/"wftask"/null, as
     * formId.
     */
    private static List<Skill> getSkillList(long assId, String formId, SLIDEENV env) {
        List<String> blgs = kd.ai.gai.core.util.GaiLicenseUtils.getUserBLG(RequestContext.get().getCurrUserId());
        List<Skill> skillList;
        if (SLIDEENV.ASSISTANT == env) {
            skillList = SkillService.getList(assId, formId, blgs);
        } else {
            skillList = SkillService.getPermissionList(assId, formId, blgs);
        }
        return skillList;
    }

    // 创建侧边栏会话上下文，并登记 rootPageId 与 chatSessionId 的关联
    public static RootPageIdContext newContextInSlide(IFormView view, String chatSessionId, long assId) {
        // Despite the variable name, this is the current business app id from getCurrentBizAppId
        // and is used only to filter the skill list.
        String formId = getCurrentBizAppId(view);

        FormShowParameter parameter = view.getFormShowParameter();

        SLIDEENV slideEnv;
        // Null means MAIN and an enum instance is used as is; a String goes through valueOf, which
        // throws IllegalArgumentException for unknown names, unlike SLIDEENV.parse in
        // getInitGaiConfig.
        Object slide = parameter.getCustomParam(SLIDE);
        if (slide == null) {
            slideEnv = SLIDEENV.MAIN;
        } else if (slide instanceof SLIDEENV) {
            slideEnv = (SLIDEENV) slide;
        } else {
            slideEnv = SLIDEENV.valueOf((String) slide);
        }

        List<Skill> processListData = getSkillList(assId, formId, slideEnv);
        Assistant assistant = AssistantService.getOne(assId);
        // A missing assistant is replaced by an empty Assistant instance before the context is
        // created.
        assistant = assistant == null ? new Assistant() : assistant;
        String rootPageId = getRootPageId(view);
        String assistantPageId = view.getPageId();

        // The root page id is passed twice, as the root page and as the parent page of the
        // assistant view.
        Context context = Context.create(slideEnv, assistant, rootPageId, assistantPageId, rootPageId, processListData, chatSessionId);

        // From here on, the session id comes from the created context rather than the argument.
        chatSessionId = context.getChatSessionId();
        // An existing entry is reused so that data registered earlier for this root page, such as
        // openApp's cross-page map, is kept and only the session id changes.
        RootPageIdContext ctx = FlowCacheData.getContextByRootPageId(rootPageId);
        if (null == ctx) {
            ctx = new RootPageIdContext(rootPageId, chatSessionId, null);
        } else {
            ctx.setChatSessionId(chatSessionId);
        }

        // The entry is put back in both branches so the cache holds the current session id.
        FlowCacheData.putRootPageId2ChatSessionId(rootPageId, ctx);
        view.getPageCache().put(GaiUtils.CHAT_SESSION_ID, chatSessionId);

        return ctx;
    }

    /**
     * Same registration as newContextInSlide, except that no skill list is looked up and null is
     * passed to Context.create in its place.
     */
    public static RootPageIdContext newContextInSlideWithNoSkill(IFormView view, String chatSessionId, long assId) {
        getCurrentBizAppId(view);

        FormShowParameter parameter = view.getFormShowParameter();

        SLIDEENV slideEnv;
        Object slide = parameter.getCustomParam(SLIDE);
        if (slide == null) {
            slideEnv = SLIDEENV.MAIN;
        } else if (slide instanceof SLIDEENV) {
            slideEnv = (SLIDEENV) slide;
        } else {
            slideEnv = SLIDEENV.valueOf((String) slide);
        }

        Assistant assistant = AssistantService.getOne(assId);
        assistant = assistant == null ? new Assistant() : assistant;
        String rootPageId = getRootPageId(view);
        String assistantPageId = view.getPageId();

        Context context = Context.create(slideEnv, assistant, rootPageId, assistantPageId, rootPageId, null, chatSessionId);

        chatSessionId = context.getChatSessionId();
        RootPageIdContext ctx = FlowCacheData.getContextByRootPageId(rootPageId);
        if (null == ctx) {
            ctx = new RootPageIdContext(rootPageId, chatSessionId, null);
        } else {
            ctx.setChatSessionId(chatSessionId);
        }

        FlowCacheData.putRootPageId2ChatSessionId(rootPageId, ctx);
        view.getPageCache().put(GaiUtils.CHAT_SESSION_ID, chatSessionId);

        return ctx;
    }

    public static void newContextInPrompt(IFormView view) {
        // 首次加载没有chatSessionId，只能创建
        String rootPageId = getRootPageId(view);
        // Playground contexts use assistant id 0 and the view's own page id as both assistant and
        // parent page; only the page cache is updated, with no FlowCacheData entry.
        Context context = Context.create(SLIDEENV.PLAYGROUND, 0L, rootPageId, view.getPageId(), view.getPageId(), null);
        String chatSessionId = context.getChatSessionId();
        view.getPageCache().put(GaiUtils.CHAT_SESSION_ID, chatSessionId);
    }

    public static String newContext4CosmicApp(long assistantId, String clientType, String hostName) {
        Assistant assistant = AssistantService.getOne(assistantId);
        // The assistant may be null here, as no fallback instance is created.
        Context context = Context.create(SLIDEENV.HTTP_API, assistant, hostName);
        // Only when a client type is given is the context stored in FlowCacheData under its
        // session id; either way the new session id is returned.
        if(StringUtils.isNotEmpty(clientType)) {
            context.setClientType(clientType);
            FlowCacheData.putContext(context.getChatSessionId(), context);
        }
        return context.getChatSessionId();
    }

    public static RootPageIdContext newContextInPortal(IFormView view) {
        // 首次加载没有chatSessionId，只能创建
        String rootPageId = getRootPageId(view);
        // Homepage contexts use assistant id 0 and the view's own page id as assistant and parent
        // page; the root page entry is then created or updated as in newContextInSlide.
        Context context = Context.create(SLIDEENV.HOMEPAGE, 0L, rootPageId, view.getPageId(), view.getPageId(), null);
        String chatSessionId = context.getChatSessionId();
        view.getPageCache().put(GaiUtils.CHAT_SESSION_ID, chatSessionId);

        RootPageIdContext ctx = FlowCacheData.getContextByRootPageId(rootPageId);
        if (null == ctx) {
            ctx = new RootPageIdContext(rootPageId, chatSessionId, (Map<String, String>) null);
        } else {
            ctx.setChatSessionId(chatSessionId);
        }

        FlowCacheData.putRootPageId2ChatSessionId(rootPageId, ctx);
        view.getPageCache().put(GaiUtils.CHAT_SESSION_ID, chatSessionId);

        return ctx;
    }

    public static void newContextInAgentPlayground(IFormView view) {
        String rootPageId = getRootPageId(view);

        // 有父页面时以父页面为准，否则用 rootPageId
        String parentPageId = rootPageId;
        IFormView parView = view.getParentView();
        if (parView != null) {
            parentPageId = parView.getPageId();
        }

        // Agent playground contexts use assistant id 0; only the page cache is written, not
        // FlowCacheData.
        Context context = Context.create(SLIDEENV.AGENT, 0L,
                rootPageId, view.getPageId(), parentPageId, null);
        String chatSessionId = context.getChatSessionId();
        view.getPageCache().put(GaiUtils.CHAT_SESSION_ID, chatSessionId);
    }

    /**
     * Returns null when the map or key is absent, so callers can tell "unset" from false;
     * otherwise true only for the text "true" in any case, e.g. "yes" gives false and Boolean.TRUE
     * gives true.
     */
    public static Boolean getBoolean(String paramKey, Map<String, Object> param) {
        if (param == null)
            return null;
        Object showIconObj = param.get(paramKey);
        if (showIconObj == null)
            return null;

        return Boolean.valueOf(showIconObj + "");
    }

    /**
     * Same rule as the other overload but for String values; note the reversed order of map and
     * key parameters.
     */
    public static Boolean getBoolean(Map<String, String> map, String key) {
        if (map == null)
            return null;
        String str = map.get(key);
        if (str == null)
            return null;

        return Boolean.valueOf(str);
    }

    public static long getAssistantId(Context context) {
        // A null context or a context without an assistant falls back to
        // AssistantService.DEFAULT_ID.
        return context == null || context.getAssistant() == null ? AssistantService.DEFAULT_ID : context.getAssistant().getId();
    }

    // 当前业务页面变化时，刷新上下文中的业务页id和技能列表
    public static void refreshBizPageId(Context context, IFormView view, Long assistId) {
        // The freshly computed page id is compared with the one cached in the context to decide
        // whether skills must be reloaded.
        String curBizPageId = GaiUtils.getCurrentBizPageId(view);
        String cacheBizPageId = context.getBizPageId();
        log.info("refreshBizPageId,getCurrentBizPageId:{},context cacheBizPageId {}", curBizPageId, cacheBizPageId);

        // 页面id为空、为 appmiantab 或与缓存不一致时需要更新
        if (curBizPageId == null || cacheBizPageId == null
                || curBizPageId.equals("appmiantab") || cacheBizPageId.equals("appmiantab")
                || !curBizPageId.equals(cacheBizPageId)
        ) {

            // Example: cached "main" and current "main" skip this block; cached "main" and a list
            // tab key reload the skills for that tab's app and store the context again under its
            // session id.
            context.setBizPageId(curBizPageId);
            String appId = GaiUtils.getCurrentBizAppId(view);
            log.info("bizAppId:{}", appId);
            List<Skill> skillList = getSkillList(assistId, appId, context.getSlideenv());
            context.setSkillList(skillList);
            // The updated context is written back so later lookups by session id see the new page
            // id and skills.
            FlowCacheData.putContext(context.getChatSessionId(), context);
        }
    }

    /**
     * 获取侧边栏初始化配置，供前端使用。
     * 有跨页数据时从跨页数据中读取，否则从表单打开参数中读取。
     */
    public static GaiInitConfig getInitGaiConfig(Map<String, String> myCrossPageDataMap, IFormView form, String chatSessionId) {
        return getInitGaiConfig(myCrossPageDataMap, form, chatSessionId, AssistantService.DEFAULT_ID);
    }

    public static GaiInitConfig getInitGaiConfig(Map<String, String> myCrossPageDataMap, IFormView form, String chatSessionId, long assId) {
        // Defaults used when neither source provides a value: icon shown, side not switched, lock
        // unset, MAIN environment.
        Boolean showIcon = Boolean.TRUE;
        Boolean switchSide = Boolean.FALSE;
        Boolean lockSide = null;
        String startProcessNumber = "";
        String selectedProcessNumber = "";
        SLIDEENV slideEnv = SLIDEENV.MAIN;

        String selectedProcessId = "";

        String activeControlIdString = "";
        JSONArray selectionControlArr = new JSONArray();

        if (null != myCrossPageDataMap && !myCrossPageDataMap.isEmpty()) {

            // In the cross-page branch, the selectedProcessNumber value is taken directly as the
            // id without lookup, and showIcon and the environment keep their defaults; absent
            // switchSide or lockSide become null.
            selectedProcessId = myCrossPageDataMap.getOrDefault("selectedProcessNumber", "");
            switchSide = GaiUtils.getBoolean(myCrossPageDataMap, "switchSide");
            lockSide = GaiUtils.getBoolean(myCrossPageDataMap, "lockSide");
            log.info("gai init side: 跨页数据传递：{}", myCrossPageDataMap);

        } else {
            Map<String, Object> paramMap = form.getFormShowParameter().getCustomParams();
            log.info("gai init side: 打开form参数传递：{}", JSON.toJSON(paramMap));

            if (paramMap != null && !paramMap.isEmpty()) {

                // If the key is absent, showIcon becomes null and replaces the default TRUE.
                showIcon = GaiUtils.getBoolean("showIcon", paramMap);

                Object slide = paramMap.get(SLIDE);
                if (slide == null) {
                    slideEnv = SLIDEENV.MAIN;
                } else if (slide instanceof SLIDEENV) {
                    slideEnv = (SLIDEENV) slide;
                } else {
                    slideEnv = SLIDEENV.parse((String) slide);
                }

                switchSide = getBoolean("switchSide", paramMap);
                lockSide = getBoolean("lockSide", paramMap);

                // "processNumber" takes priority; "startProcessNumber" is read only when the first
                // key is missing or empty.
                startProcessNumber = (String) paramMap.getOrDefault("processNumber", ""); //兼容
                if (StringUtils.isEmpty(startProcessNumber)) {
                    startProcessNumber = (String) paramMap.getOrDefault("startProcessNumber", "");
                }
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(startProcessNumber)) {
                    log.info("需要启动流程{}", startProcessNumber);
                    // The entire custom parameter map, not just the number, is cached, and later
                    // becomes the process input in startProcessIfHas.
                    form.getPageCache().put(START_PROCESS_MAP, JSON.toJSONString(paramMap));
                }

                selectedProcessNumber = (String) paramMap.getOrDefault("selectedProcessNumber", "");
                Object activeControlId = paramMap.get("activeControlId");
                Object selectionControls = paramMap.get("selectionControls");
                // Passing selectionControls switches the sidebar to BOS_EMBEDDED and forces
                // switchSide true, overriding the slide parameter; activeControlId is read only in
                // that case.
                if (selectionControls != null) {
                    selectionControlArr = (JSONArray) selectionControls;
                    if (activeControlId != null) {
                        activeControlIdString = (String) activeControlId;
                    }
                    slideEnv = SLIDEENV.BOS_EMBEDDED;
                    switchSide = true;
                }
            }
            // This number-to-id lookup sits inside the form-parameter branch; an unknown number is
            // logged and leaves the id as "".
            if (!StringUtils.isEmpty(selectedProcessNumber)) {
                kd.ai.gai.core.domain.dto.Process process = ProcessService.getProcessByNumber(selectedProcessNumber);
                if (process == null) {
                    log.info("process:{} 查询不到", selectedProcessNumber);
                } else {
                    selectedProcessId = process.getId() + "";
                }
            }
        }
        GaiInitConfig config = new GaiInitConfig(showIcon, switchSide, lockSide, slideEnv, chatSessionId, activeControlIdString, selectionControlArr);

        Long userId = RequestContext.get().getCurrUserId();
        // Agreement flags depend on whether the privacy agreement must be signed at all; see
        // setUserAgree.
        setUserAgree(config, userId);
        config.setSelectedProcessId(selectedProcessId);

        Assistant assistant = AssistantService.getOne(assId);
        // Avatar, id, name, introduction and opening speech are set only when the assistant
        // exists; otherwise the config keeps its own defaults for them.
        if (null != assistant) {
            String picture = assistant.getPicture();
            if (StringUtils.isNotEmpty(picture)) {
                String avatar = AgentService.assemblyPictureWebUrl(picture);
                config.setAvatar(avatar);
            }
            config.setAssistantId(StrUtils.longAsString(assistant.getId()));
            config.setAssistantName(assistant.getName());
            config.setIntroduce(assistant.getIntroduce());
            config.setOpeningSpeech(assistant.getOpeningSpeech());
        }
        Map<Long, String> userAvatarMap = UserServiceHelper.getUserAvatarPath(Collections.singletonList(userId), true);
        List<Map<String, Object>> userInfos = UserServiceHelper.get(Collections.singletonList(userId));
        if (!userInfos.isEmpty()) {
            Map<String, Object> info = userInfos.get(0);

            ChatUser chatUser = new ChatUser();
            // The user's name value is expected to be an OrmLocaleValue, and its locale value is
            // shown.
            OrmLocaleValue name = (OrmLocaleValue) info.get("name");
            chatUser.setUserName(name.getLocaleValue());
            chatUser.setUserId(userId + "");
            RequestContext rc = RequestContext.get();
            // Appends the current account id as kdcdc, using '&' if the path already has a query,
            // e.g. "/a.png" becomes "/a.png?kdcdc=…" and "/a.png?v=1" becomes
            // "/a.png?v=1&kdcdc=…".
            String avatar = String.format("%s%s%s",
                    userAvatarMap.get(userId),
                    // 头像地址上拼接 kdcdc 参数
                    (userAvatarMap.get(userId).contains("?") ? "&kdcdc=" : "?kdcdc=")
                    , rc.getAccountId());
            chatUser.setPicture(avatar);

            config.setChatUser(chatUser);
        }
        String audioModel = AudioServiceHelper.getAudioModel();
        // The audio model id is set only when the audio helper returns a non-empty value.
        if (StringUtils.isNotEmpty(audioModel)) {
            config.setAudioModelId(audioModel);
        }

        return config;
    }

    public static void setUserAgree(GaiInitConfig config, Long userId) {
        // When no agreement is required, the user counts as agreed and the agree icon is hidden;
        // otherwise the user's stored agreement decides, and the icon flag keeps its config
        // default.
        if (AgentAppParamsUtils.privacyAgreementNotSign()) {
            config.setUserAgree(true);
            config.setShowAgreeIcon(false);
        } else {
            config.setUserAgree(GptPrivacyHelper.isUserAgreeNew(userId));
        }
    }

    /**
     * Versions are compared as exact strings; "1.0" and "7.0" always allow, "5.0" asks
     * GaiLicenseUtils with a null group, and any other version allows only when skillBlg is in
     * stuffBlgList, which must then be non-null.
     */
    public static boolean canShowSkill(String version, long userId, List<String> stuffBlgList, String skillBlg) {
        // 1.0版本所有人可用
        if ("1.0".equals(version)) {
            return true;
        }

        // 7.0 技能不需要做license控制，所有人可用
        if ("7.0".equals(version)) {
            return true;
        }

        // 5.0场景下，按用户是否可用许可判断
        if ("5.0".equals(version)) {
            return GaiLicenseUtils.userUseBLG(userId, null);
        }

        //判断交付当前技能是否在用户能力清单中
        if (stuffBlgList.contains(skillBlg)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean canOpenSide(Long userId) {
        // The decision rests only on the current tenant's agreement, taken from the request
        // context.
        return GptPrivacyHelper.isTenantAgree(RequestContext.get().getTenantId());
    }

    /**
     * 提取字符串中的 JSON，并转换为 JSONObject
     *
     * @param input 包含 JSON 的字符串
     * @return 转换后的 JSONObject，找不到或转换失败返回空对象
     */

    public static JSONObject toJson(String input) {

        if (kd.bos.dataentity.utils.StringUtils.isEmpty(input)) {
            return new JSONObject();
        }

        // Takes the span from the first '{' to the last '}', e.g. "note {\"a\":1} end" yields
        // {"a":1}; two separate objects in one text become one span that fails to parse.
        int start = input.indexOf('{');
        int end = input.lastIndexOf('}');

        // 检查是否找到有效的 JSON 结构
        if (start == -1 || end == -1) {
            return new JSONObject(); // 找不到有效结构
        }

        // If '}' comes before '{', substring throws and the catch returns an empty object, as it
        // does for any parse failure.
        try {
            // 提取可能的 JSON 字符串
            String jsonString = input.substring(start, end + 1);
            return JSON.parseObject(jsonString); // 尝试转换为 JSONObject
        } catch (Exception e) {
            return new JSONObject(); // 转换失败
        }
    }


    public static int countChineseCharacters(String str) {
        int count = 0;
        // Counts UTF-16 units whose script is HAN; a Han character outside the BMP is a surrogate
        // pair, and surrogates are not HAN, so it is not counted. A null str throws.
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            Character.UnicodeScript script = Character.UnicodeScript.of(c);
            if (script == Character.UnicodeScript.HAN) {
                count++;
            }
        }
        return count;
    }

    public static int countEnglishLetters(String str) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Counts every letter that is not Han, so Greek, Cyrillic or kana letters count too,
            // e.g. "abc中" gives 3.
            if (Character.isLetter(c) && Character.UnicodeScript.of(c) != Character.UnicodeScript.HAN) {
                count++;
            }
        }
        return count;
    }

    public static int countEnglishWords(String str) {
        int count = 0;
        boolean isWord = false;
        // A word is a maximal run of letters, ended by any non-letter; Han characters are letters,
        // so "你好 hi" gives 2 and "it's" gives 2.
        for (char c : str.toCharArray()) {
            if (Character.isLetter(c)) {
                isWord = true;
            } else {
                if (isWord) {
                    count++;
                    isWord = false;
                }
            }
        }
        // A word running to the end of the text has no closing non-letter and is counted here.
        if (isWord) {
            count++;
        }
        return count;
    }

    public static String removeExtraNewLines(String input) {
        StringBuilder output = new StringBuilder();
        boolean previousCharWasNewLine = false;
        // Collapses runs of '\n' into one, e.g. "a\n\n\nb" becomes "a\nb"; a '\r' between them
        // resets the flag, so "\r\n\r\n" is kept unchanged.
        for (char c : input.toCharArray()) {
            if (c == '\n') {
                if (!previousCharWasNewLine) {
                    output.append(c);
                }
                previousCharWasNewLine = true;
            } else {
                output.append(c);
                previousCharWasNewLine = false;
            }
        }
        return output.toString();
    }

    /**
     * 配置技能属性，用于前端展示
     */
    public static List<Skill> buildSkillList(List<Skill> tempskillList) {

        // The input Skill objects are updated in place and the same instances are collected into
        // the returned list.
        List<Skill> skillList = new ArrayList<>();
        for (Skill skill : tempskillList) {
            if (skill.getType() == Skill.Type.AGENT) {
                // agent处理
                Agent agent = AgentService.getAgent(Long.parseLong(skill.getId()), false);
                skill.setName(agent.getName());
                skill.setNumber(agent.getNumber());
                skill.setType(Skill.Type.AGENT);
                skill.setPicture(agent.getPicture());
                skill.setBgColor(agent.getBgColor());
                skill.setPrologue(agent.getPrologue());

                List<Question> questions = agent.getQuestionList();
                List<SuggestedAskData> suggestedAskDataList = new ArrayList<>();
                // Suggested asks are replaced only when the agent has questions; each one gets the
                // same type string and a null third argument.
                if (questions != null) {
                    for (Question question : questions) {
                        suggestedAskDataList.add(new SuggestedAskData("1", question.getValue(), null));
                    }
                    skill.setSuggestedAsks(suggestedAskDataList);
                }

                skillList.add(skill);
            } else {
                // process处理
                long skillId = Long.parseLong(skill.getId());
                // Process skills whose id has no matching process are dropped from the result, so
                // the output can be shorter than the input.
                Skill process = ProcessService.getProcessByIdAndOther(skillId, null, null);

                if (process != null) {
                    skill.setName(process.getName());
                    skill.setNumber(process.getNumber());
                    skill.setSuggestedAsks(process.getSuggestedAsks());
                    skill.setPrologue(process.getPrologue());
                    skillList.add(skill);
                } else {
                    log.info("这个id：{}没有对应的process，已经忽略", skillId);

                }
            }
        }
        return skillList;
    }

    /**
     * @param view      视图
     * @param paramData 参数
     */
    public static void preViewFile(IFormView view, Map<String, Object> paramData) {
        // Opens the preview form in a new window, passing paramData unchanged as its custom
        // parameters.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("gai_file_preview"); // 文件预览表单id
        fsp.getOpenStyle().setShowType(ShowType.NewWindow);// 打开表单的方式
        fsp.setCustomParams(paramData);
        view.showForm(fsp);
    }

    public static String getImageBase64ByIO(String fileurl) throws IOException {
        if (StringUtils.isEmpty(fileurl))
            return "";
        InputStream in = null;
        // Paths containing the built-in icon folder are fetched as URLs, so such a fileurl must be
        // an absolute URL; any other path is read through the image file service.
        if (fileurl.contains("/kingdee/gai/images/pc/icon/")) {
            URL url = new URL(fileurl);
            in = url.openStream();
        } else {
            in = FileServiceFactory.getImageFileService().getInputStream(fileurl);
        }
        try {
            // Reads in 1 KB chunks until end of stream, then Base64-encodes all bytes at once
            // behind the PNG data prefix.
            try (ByteArrayOutputStream ba = new ByteArrayOutputStream()) {
                byte[] bs = new byte[1024];
                int len;
                while ((len = in.read(bs)) != -1) {
                    ba.write(bs, 0, len);
                }
                Base64.Encoder encoder = Base64.getEncoder();
                byte[] imgByte = encoder.encode(ba.toByteArray());
                return IMAGE_PER + new String(imgByte, "UTF-8");
            }
        } finally {
            try {
                // The stream is closed even when reading fails; a failure while closing is only
                // logged.
                in.close();
            } catch (IOException e) {
                log.info("关闭流io异常");
            }
        }
    }

    public static String getHost() {
        RequestContext requestContext = RequestContext.get();
        // One trailing '/' is removed, e.g. "/ierp/" becomes "/ierp"; a null or empty path is
        // returned as is.
        String host = requestContext.getClientFullContextPath();
        if (!org.apache.commons.lang3.StringUtils.isEmpty(host)) {
            if (host.endsWith("/"))
                host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    public static String getRootPageId(IFormView thisView) {
        IFormView prnt;
        // Prefers the main view's page id, then the parent page id from the show parameter, and
        // finally the view's own page id.
        if (null == (prnt = thisView.getMainView())) {
            String pageId = thisView.getFormShowParameter().getParentPageId();
            if (pageId != null) {
                return pageId;
            }
            prnt = thisView;
        }
        return prnt.getPageId();
    }

    // 获得当前业务的appId，注意：如果是列表，则会变为打开此list的String appId
    public static String getCurrentBizAppId(IFormView form) {
        // Without a main view, the parent page is looked up in the current session and its app id
        // returned; null when there is no parent id or no such view.
        IFormView prnt = form.getMainView();
        if (null == prnt) {
            String parentPageId = form.getFormShowParameter().getParentPageId();
            if (parentPageId == null) {
                return null;
            }
            SessionManager sm = SessionManager.getCurrent();
            IFormView prntView = sm.getViewNoPlugin(parentPageId);
            if (prntView == null) {
                return null;
            }
            return prntView.getFormShowParameter().getAppId();
        }
        Tab tab = prnt.getControl("tabap");
        String curTabKey = tab.getCurrentTab();
        // tabap的appPage pageId 是 "main"; 列表是0+32字符拼起来的长串.
        // 所以一个表单的pageId的长度要小于30,就是在应用tab节点,就是main
        if (curTabKey != null && curTabKey.length() < 30) {
            if (org.apache.commons.lang3.StringUtils.contains(curTabKey, "wftask")) {
                return "wftask";
            } else {
                return "main";
            }
        }
        // 取当前tab页面的appId
        IFormView view = form.getViewNoPlugin(curTabKey);
        if (view == null) {
            return null;
        }
        String appId = view.getFormShowParameter().getAppId();
        log.info("当前appID:{}", appId);
        return appId;
    }

    /**
     * 安全流关闭
     *
     * @param is 待关闭的流
     */
    public static void safeClose(InputStream is) {
        // A null stream is ignored; a failing close is logged at error level and not rethrown.
        if (is!=null) {
            try {
                is.close();
            } catch (IOException e) {
                log.error("safeClose:" + e.getMessage(), e);
            }
        }
    }
}
