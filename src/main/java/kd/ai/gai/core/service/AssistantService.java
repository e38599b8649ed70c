/*
 * Reads assistant configuration records from gai_gpt_assistant_config and maps them into Assistant
 * objects. getOne loads a record by id and, when the fixed default id has no record, builds, saves
 * and returns a default one; getDefault delegates to it, and getAssistantWithDefault falls back to
 * an unsaved in-memory assistant when that yields null. getList combines an enable filter, an
 * all-staff filter and the user's data or function permission, loads matching records through the
 * cache and maps each one. getOne and getList both replace an empty picture with the default icon
 * URL.
 */
package kd.ai.gai.core.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Assistant;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 问答助手（gai_gpt_assistant_config）
 */
public class AssistantService {


    private static final Log log = LogFactory.getLog(AssistantService.class);

    /**
     * App id passed to the permission helpers in getList.
     */
    public static final String ASS_BIZ_APP_ID = "3ACHGCGWU9MJ";


    public static final String TABLE = "gai_gpt_assistant_config";

    public static final String ID = "id";
    /**
     * Id of the default assistant; getOne creates the record under this id when it is missing.
     */
    public static final long DEFAULT_ID = 10000;

    //图标
    public static final String ASS_PICTURE = "picture";

    public static final String ASS_NAME = "name";

    public static final String ASS_NUMBER = "number";
    //开场白
    public static final String ASS_OPENING_SPEECH = "openingspeech";
    //介绍
    public static final String ASS_INTRODUCE = "introduce";

    //人设
    public static final String ASS_PERSONA = "persona";

    //类型
    public static final String ASS_TYPE = "type";

    //启用
    public static final String ASS_ENABLE = "enable";

    //提示词
    public static final String ASS_PROMPT = "prompt";

    //全员助手
    public static final String ASS_ALL_STAFF_ASSISTANT = "allstaffassistant";

    /**
     * Field list handed to load and loadFromCache, so only these fields are filled on loaded
     * objects; a field newly read in the mappings below must also be added here.
     */
    public static final String queryKey = ID + "," + ASS_NUMBER + "," + ASS_PICTURE + "," + ASS_NAME + ","
            + ASS_INTRODUCE + "," + ASS_PROMPT + "," + ASS_PERSONA + "," + ASS_TYPE + ","+ ASS_ENABLE + ","+ASS_OPENING_SPEECH+","+ASS_ALL_STAFF_ASSISTANT;

    public static final String PIC_STATIC_PRE = "/kingdee/gai/images/pc/icon/";
    /**
     * Relative path; it is prefixed with the domain context URL before being stored on an
     * assistant.
     */
    public static final String DEFAULT_PIC = PIC_STATIC_PRE + "Cosmic_48_48.png";


    /**
     * 获得默认助手
     */
    public static synchronized Assistant getDefault() {
        // getDefault and getOne are both static synchronized and so share the class lock, which
        // keeps two threads in this JVM from creating the default record at once.
        return getOne(DEFAULT_ID);
    }

    public static synchronized Assistant getOne(long id) {
        // Id 0 returns null without querying.
        if (id == 0) {
            return null;
        }

        DynamicObject obj;
        try {
            DynamicObject[] objArr = BusinessDataServiceHelper.load(
                    TABLE,
                    queryKey,
                    new QFilter[]{
                            new QFilter(ID, "=", id)
                    }
            );
            if (objArr == null || objArr.length == 0) {
                // A missing record for any id other than the default gives null here.
                if (DEFAULT_ID != id) {
                    return null;
                }

                // A missing default record is filled and saved under DEFAULT_ID, and
                // the values returned below come from it.
                String pictureUrl = UrlService.getDomainContextUrl() + DEFAULT_PIC;
                obj = BusinessDataServiceHelper.newDynamicObject(TABLE);
                // The id is set explicitly so the saved record gets DEFAULT_ID rather than a
                // generated key.
                obj.set(ID, DEFAULT_ID);
                obj.set(ASS_NAME, "苍穹");
                obj.set(ASS_TYPE, "A");
                obj.set(ASS_ENABLE, "1");
                obj.set(ASS_PICTURE, pictureUrl);
                obj.set(ASS_INTRODUCE, "你的AI管理助手");
                obj.set("openingSpeech", "欢迎使用");
                obj.set(ASS_PERSONA, "我是星云智能AI管理助手苍穹，帮用户解答疑问高效工作。");
                Assistant assistant = new Assistant();
                assistant.setName(obj.getString(ASS_NAME));
                assistant.setPicture(obj.getString(ASS_PICTURE));
                assistant.setIntroduce(obj.getString(ASS_INTRODUCE));
                assistant.setOpeningSpeech(obj.getString(ASS_OPENING_SPEECH));
                assistant.setPersona(obj.getString(ASS_PERSONA));
                assistant.setType(obj.getString(ASS_TYPE));
                assistant.setEnable(obj.getString(ASS_ENABLE));
                assistant.setId((Long) obj.getPkValue());
                // If the save throws, the catch below turns it into a null result.
                SaveServiceHelper.save(new DynamicObject[]{obj});
            } else {
                obj = objArr[0];
            }
            // This mapping sets neither number nor allStaff, unlike the one in getList.
            Assistant assistant = new Assistant();
            assistant.setName(obj.getString(ASS_NAME));
            assistant.setPicture(obj.getString(ASS_PICTURE));
            assistant.setIntroduce(obj.getString(ASS_INTRODUCE));
            assistant.setOpeningSpeech(obj.getString(ASS_OPENING_SPEECH));
            assistant.setPersona(obj.getString(ASS_PERSONA));
            assistant.setType(obj.getString(ASS_TYPE));
            assistant.setEnable(obj.getString(ASS_ENABLE));
            assistant.setId((Long) obj.getPkValue());

            DynamicObject dynamicObject = obj.getDynamicObject(ASS_PROMPT);
            if (dynamicObject != null) {
                assistant.setPromptId(dynamicObject.getLong(0));
            }

            // An empty picture becomes an absolute URL, for example the domain context URL
            // followed by /kingdee/gai/images/pc/icon/Cosmic_48_48.png.
            if (StringUtils.isEmpty(assistant.getPicture())) {
                String pictureUrl = UrlService.getDomainContextUrl() + DEFAULT_PIC;
                assistant.setPicture(pictureUrl);
            }

            return assistant;
        } catch (Exception e) {
            // Every exception, load or save failure alike, gives null and is not logged.
            return null;
        }
    }

    /**
     * 查询当前用户可见的助手
     */
    public static List<Assistant> getList() {
        List<Assistant> assistantList = new ArrayList<>(10);

        RequestContext context = RequestContext.get();
        long userId = context.getCurrUserId();

        // 判断用户是否设置了权限规则
        List<QFilter> filters = Lists.newArrayList();

        // This filter is both added to the list and, in one branch, ORed into allStaffFilter.
        QFilter enableFilter = new QFilter("enable", "=", "1");  // 启用
        filters.add(enableFilter);

        QFilter allStaffFilter = new QFilter("allstaffassistant", "=", "1");// 全员可见
        // The entries in filters apply together, giving enabled records that are all-staff, or
        // that match the data permission, or, with only function permission, every enabled record.
        QFilter permissionFilter = null;
        try {

            // 如果用户设置了数据权限，全员助手条件和数据权限条件取并集，否则有功能权限时和启用条件取并集
            permissionFilter = PermissionServiceHelper.getDataPermWithOrg(userId, ASS_BIZ_APP_ID, TABLE);
            if (permissionFilter == null) {
                // Checked against a fixed permission item id only when no data rule exists.
                boolean checkPermission = PermissionServiceHelper.checkPermission(userId, ASS_BIZ_APP_ID, TABLE, "47150e89000000ac");
                if (checkPermission) {
                    log.info("用户未设置数据规则,但有功能权限,可查询所有助手,userId:[{}]", userId);
                    // or is called for its effect on allStaffFilter, whose combined condition is
                    // added to filters below.
                    allStaffFilter.or(enableFilter); // 和启用条件取并集
                } else {
                    log.info("用户未设置数据规则,且无功能权限,只能查询全员助手,userId:[{}]", userId);
                }
            } else {
                allStaffFilter.or(permissionFilter); // 全员和有权限的助手
                log.info("用户设置了数据规则,获取权限Filter成功,userId:[{}],permissionFilter:{}", userId, JSON.toJSONString(permissionFilter));
            }
        } catch (Exception e) {
            log.error("获取权限Filter异常,userId:[{}]", userId, e);
            // A permission lookup failure yields an empty list, so the user sees no assistants.
            return assistantList;
        }
        filters.add(allStaffFilter);

        // Results come from the cache keyed by primary key, so list order follows the map's
        // iteration order.
        Map<Object, DynamicObject> doMap = BusinessDataServiceHelper.loadFromCache(
                TABLE,
                queryKey,
                filters.toArray(new QFilter[0])
        );
        if (ObjectUtils.isEmpty(doMap)) {
            // No matching records gives an empty list, never null.
            return assistantList;
        }

        Collection<DynamicObject> collection = doMap.values();

        for (DynamicObject obj : collection) {
            Assistant assistant = new Assistant();
            assistant.setId(obj.getLong(ID));
            assistant.setName(obj.getString(ASS_NAME));
            assistant.setNumber(obj.getString(ASS_NUMBER));
            assistant.setPicture(obj.getString(ASS_PICTURE));
            assistant.setIntroduce(obj.getString(ASS_INTRODUCE));
            assistant.setOpeningSpeech(obj.getString(ASS_OPENING_SPEECH));
            assistant.setPersona(obj.getString(ASS_PERSONA));
            assistant.setAllStaff(obj.getBoolean(ASS_ALL_STAFF_ASSISTANT));
            DynamicObject dynPrompt = obj.getDynamicObject(ASS_PROMPT);
            if (dynPrompt != null) {
                // The prompt id is read by the ID field here, whereas getOne reads the referenced
                // object's first property by index.
                assistant.setPromptId(dynPrompt.getLong(ID));
            }

            if (StringUtils.isEmpty(assistant.getPicture())) {
                String pictureUrl = UrlService.getDomainContextUrl() + DEFAULT_PIC;
                assistant.setPicture(pictureUrl);
            }

            assistantList.add(assistant);
        }

        return assistantList;
    }


    /**
     * 获取助手，若助手为空，赋默认图标
     */
    public static Assistant getAssistantWithDefault() {
        // A null here covers a failed load or a failed save of the default record.
        Assistant assistant = getDefault();
        // The fallback is never saved, and its picture is a relative path rather than the absolute
        // URL getOne builds.
        if (assistant == null) {
            assistant = new Assistant();
            assistant.setPicture("/kingdee/gai/images/pc/agent/avatar/common_agent.png");


            assistant.setId(AssistantService.DEFAULT_ID);
            // Display texts come from resource bundles, with the Chinese strings as fallback
            // values.
            assistant.setName(ResManager.loadKDString("苍穹GPT", "gai.core.assistant.default.name", "ai-gai-core", new Object[0]));
            assistant.setIntroduce(ResManager.loadKDString("通用基础助手", "gai.core.assistant.default.introduce", "ai-gai-plugin", new Object[0]));
            assistant.setOpeningSpeech(ResManager.loadKDString("你好，我是苍穹GPT助手", "gai.core.assistant.default.prologue", "ai-gai-plugin", new Object[0]));
        }
        // Guards a returned assistant whose picture is still empty.
        if (org.apache.commons.lang3.StringUtils.isEmpty(assistant.getPicture())) {
            assistant.setPicture("/kingdee/gai/images/pc/agent/avatar/common_agent.png");
        }

        return assistant;
    }

}
