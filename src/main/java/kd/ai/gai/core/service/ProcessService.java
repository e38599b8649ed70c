/*
 * Reads process records from the gai_process form and turns them into Process or Skill views,
 * filtering by enable flag, app binding and the comma-separated ids in the blgids field. Some
 * loads go through the BusinessDataServiceHelper cache, and one query reads the aidb tables
 * directly. Several builders copy each process's suggested-question rows into the Skill in the
 * same way that doToSkill does. Export writes one JSON object per process, holding the process and
 * the custom operations and prompts its flow references, under the keys that
 * importProcessWithResult reads back. Import saves each process before its operations and then its
 * prompts, stamping users, times and orgs from the current RequestContext.
 */
package kd.ai.gai.core.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Process;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.domain.vo.SuggestedAskData;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.process.ImportTypeEnum;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.util.DynamicObjectUtils;
import kd.ai.gai.core.util.GaiLicenseUtils;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.core.util.OperationResultUtil;
import kd.ai.gai.core.util.PinyinUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.list.IQuery;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.GroupProp;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.list.query.QueryFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class ProcessService {
    private static final Log log = LogFactory.getLog(ProcessService.class);
    /**
     * Form id of the process records that every lookup here loads; importProcess passes the same
     * form name as a literal to its save operation.
     */
    private static final String ENTITY_PROCESS = "gai_process";
    /**
     * Operation records referenced by custom-operation flow nodes; getAppIdByProcess loads them
     * through this entity's metadata type.
     */
    private static final String ENTITY_OPERATION = "gai_operation";
    private static final String PROCESS_ID = "id";
    /**
     * Name of the app multi-basedata field; the app filter in getProcessListDataByAppid matches on
     * its fbasedataid sub-field.
     */
    private static final String APP_ID = "app";

    private static final String PROCESS_NUMBER = "number";
    private static final String PROCESS_USE_ORG = "useorg";
    private static final String PROCESS_NAME = "name";
    private static final String PROCESS_DES = "desc";
    private static final String PROCESS_FLOW = "flow";
    private static final String PROCESS_BLGS = "blgids";
    private static final String PROCESS_GROUP = "group";
    /**
     * Two spellings of the service-description field: this one is read only by
     * convertFromDynamicObject, while the lower-case PROCESS_SERVICE_DES2 is the one selected and
     * copied into every Skill.
     */
    private static final String PROCESS_SERVICE_DES = "serviceDesc";
    private static final String PROCESS_SERVICE_DES2 = "servicedesc";
    private static final String PROCESS_CONFIG = "process_configs";
    private static final String CONFIG_NODEID = "process_nodeid";
    private static final String CONFIG_NAME = "process_name";
    private static final String CONFIG_TYPE = "process_type";
    private static final String CONFIG_DESC = "process_desc";
    private static final String KEY_APP = "app";
    /**
     * Operation-type field of an operation record; getAppIdByProcess only considers operations
     * whose value is "0".
     */
    private static final String KEY_OPERATION = "operationtype";
    /**
     * App number that getAppIdByProcess passes over while looking for the app of a process's
     * operations.
     */
    private static final String APP_GAI = "gai";

    /**
     * Loads every cached process record with a null filter and converts each one to a Process, in
     * the map's iteration order; the result is an empty list, not null, when the cache returns
     * nothing.
     */
    public static List<Process> getProcessList() {
        List<Process> processList = new ArrayList<>(10);
        Map<Object, DynamicObject> processMap = BusinessDataServiceHelper.loadFromCache(ENTITY_PROCESS, null);
        if (processMap != null) {
            for (Map.Entry<Object, DynamicObject> entry : processMap.entrySet()) {
                processList.add(convertFromDynamicObject(entry.getValue()));
            }
        }
        return processList;
    }

    // 获取流程列表
    public static List<Skill> getProcessListData() {
        // No publish filter and a null blgs list, so every process is returned whatever its
        // blgids.
        return getProcessListData(false, null);
    }

    /**
     * Builds Skill entries newest-modified first. With isPublish set, only enabled records are
     * loaded. A record is kept when any id in its blgids appears in blgs, or always when blgs is
     * null. Suggested questions are not selected here, so no ask list is set on these Skills.
     */
    public static List<Skill> getProcessListData(boolean isPublish, List<String> blgs) {
        List<Skill> processListData = new ArrayList<Skill>(10);
        QFilter[] qFilters = null;
        if (isPublish) {
            qFilters = new QFilter[]{new QFilter("enable", QCP.equals, EnableEnum.YES.getKeyStr())};
        }
        DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY_PROCESS, PROCESS_ID + "," + PROCESS_NAME + "," + PROCESS_NUMBER + "," + PROCESS_DES + "," + PROCESS_SERVICE_DES2 + ",modifytime," + PROCESS_BLGS + " ", qFilters,
                "modifytime desc");
        if (objs != null) {
            for (DynamicObject obj : objs) {
                String blgids = obj.getString(PROCESS_BLGS);
                if(StringUtils.isEmpty(blgids)){
                    // 老数据没有填写blgids时，取606
                    blgids = "606";
                }
                String[] blgidArr = blgids.split(",");
                for (String item : blgidArr) {
                    // Example: blgids "606,607" with blgs ["607"] fails on 606, matches on 607,
                    // adds the skill and breaks, so a process is added once however many of its
                    // ids match.
                    if (blgs == null || blgs.contains(item)) {
                        processListData.add(new Skill(obj.getLong(PROCESS_ID) + "",
                                obj.getString(PROCESS_NUMBER),
                                obj.getString(PROCESS_NAME),
                                obj.getString(PROCESS_DES),
                                obj.getString(PROCESS_SERVICE_DES2),
                                null));
                        break;
                    }
                }
            }
        }
        return processListData;
    }

    /**
     * Returns skills from two sources: enabled processes bound to the app whose number is appId,
     * then published processes with no app binding at all. Both are kept only when one of their
     * blgids is in blgs, and the merged list is re-sorted by name. A null blgs returns an empty
     * list at once, unlike getProcessListData, where null means no filter.
     */
    public static List<Skill> getProcessListDataByAppid(String appId, List<String> blgs) {
        log.info("获取流程列表:AppNumber:{},用户权限{}", appId, blgs);
        List<Skill> processListData = new ArrayList<Skill>(10);
        if (blgs == null) {
            return processListData;
        }
        if (StringUtils.isNotBlank(appId)) {
            // appId holds an app number. It is mapped to the bizapp primary key because the app
            // filter below matches on fbasedataid. When no app has that number, or appId is blank,
            // only the unbound processes are returned.
            DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter[]{new QFilter("number", QCP.equals, appId)});
            if (app != null) {
                String id = app.getString("id");
                QFilter filter = new QFilter("enable", QCP.equals, EnableEnum.YES.getKeyStr());
                QFilter[] qFilters = {filter.and(ProcessService.APP_ID + ".fbasedataid", QCP.equals, id)};
                // Also selects the suggested-question entry rows, so each matching Skill carries
                // its questions, each keyed by its entry row's primary key.
                DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY_PROCESS, PROCESS_ID + "," + PROCESS_NAME + "," + PROCESS_NUMBER + "," + PROCESS_DES + "," + PROCESS_SERVICE_DES2 + ",entryentity_suggestedask.seq,entryentity_suggestedask.question,entryentity_suggestedask.fileids,modifytime," + PROCESS_BLGS + " ", qFilters,
                        "modifytime desc");
                if (objs != null) {
                    for (DynamicObject obj : objs) {
                        String blgids = obj.getString(PROCESS_BLGS);
                        if(StringUtils.isEmpty(blgids)){
                            // 老数据没有填写blgids时，取606
                            blgids = "606";
                        }
                        String[] blgidArr = blgids.split(",");
                        for (String item : blgidArr) {
                            if (blgs.contains(item)) {
                                Skill skill = new Skill(obj.getLong(PROCESS_ID) + "",
                                        obj.getString(PROCESS_NUMBER),
                                        obj.getString(PROCESS_NAME),
                                        obj.getString(PROCESS_DES),
                                        obj.getString(PROCESS_SERVICE_DES2),
                                        null);
                                DynamicObjectCollection suggestedAskDataObjs = obj.getDynamicObjectCollection("entryentity_suggestedask");
                                List<SuggestedAskData> suggestedAskDataList = new ArrayList<>(suggestedAskDataObjs.size());
                                for (DynamicObject dObjSuggestedAskData : suggestedAskDataObjs) {
                                    SuggestedAskData askData = new SuggestedAskData(dObjSuggestedAskData.getPkValue().toString(),
                                            dObjSuggestedAskData.getString("question"),
                                            dObjSuggestedAskData.getString("fileids"));
                                    suggestedAskDataList.add(askData);
                                }
                                skill.setSuggestedAsks(suggestedAskDataList);
                                processListData.add(skill);
                                break;
                            }
                        }
                    }
                }
            }
        }
        // 获取未关联应用的已发布任务流
        StringBuilder sqlBuild = new StringBuilder();
        // The LEFT JOIN with B.fid IS NULL keeps only processes that have no row in the app link
        // table. Processes found through the app filter above have such a row, so neither source
        // repeats the other. This path tests fpublish rather than the enable field used above.
        sqlBuild.append("SELECT A.fid, A.fname,  A.fnumber, A.fdesc,A.fservicedesc,A.fmodifytime,A.fblgids ");
        sqlBuild.append("FROM t_gai_process A ");
        sqlBuild.append("LEFT JOIN t_gai_process_app B ON A.fid = B.fid ");
        sqlBuild.append("WHERE A.fpublish='1' and B.fid IS NULL ");
        sqlBuild.append("order by A.fmodifytime desc ");
        // Runs on the aidb route. The callback appends straight into processListData and returns
        // null because its result is not used.
        DB.query(DBRoute.of("aidb"), sqlBuild.toString(), new Object[]{}, resultSet -> {
            while (resultSet.next()) {
                String blgids = resultSet.getString("fblgids");
                if(StringUtils.isEmpty(blgids)){
                    // 老数据没有填写blgids时，取606
                    blgids = "606";
                }
                String[] blgidArr = blgids.split(",");
                for (String item : blgidArr) {
                    if (blgs.contains(item)) {
                        processListData.add(new Skill(resultSet.getLong("fid") + "",
                                resultSet.getString("fnumber"),
                                resultSet.getString("fname"),
                                resultSet.getString("fdesc"),
                                resultSet.getString("fservicedesc"),
                                null));
                        break;
                    }
                }
            }
            return null;
        });
        // 按名字排序
        processListData.sort(Comparator.comparing(o1 -> PinyinUtils.getPinYin(o1.getName()).toLowerCase()));
        log.info(String.format("获取流程列表:AppNumber:%s,用户权限 %s,技能清单：%s", appId, blgs, JSON.toJSONString(processListData)));
        return processListData;
    }

    // 查询单个任务流
    public static Process getProcessById(long id) {
        // Any exception from loadSingle, such as the primary-key errors noted below, is treated as
        // not found and yields null, the same as a missing record.
        try {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, ENTITY_PROCESS);
            if (obj == null) {
                return null;
            }
            return convertFromDynamicObject(obj);
        } catch (Exception e) {
            // 如果抛异常，以下错误没查到数据，可以忽略！
            // PkFieldException: Primary key is null! Data entitiy type: t_gai_process__JOIN!
            // the field value should no be null object
            return null;
        }
    }

    // 根据ID数组，批量获取流程
    public static List<Skill> getProcessByIds(List<Long> ids) {
        // Loads the records by primary key, using the entity type of a freshly created process
        // object. The resulting Skills are typed PROCESS and carry suggested questions; no enable,
        // app or blgids filter is applied.
        DynamicObject[] objs = (DynamicObject[]) BusinessDataServiceHelper.load(ids.toArray(), BusinessDataServiceHelper.newDynamicObject(ENTITY_PROCESS).getDataEntityType());
        if (objs == null) {
            return null;
        } else {
            ArrayList<Skill> processListData = new ArrayList<>();

            for (DynamicObject obj : objs) {
                String blgids = obj.getString(PROCESS_BLGS);
                if (StringUtils.isEmpty(blgids)) {
                    blgids = "606";
                }
                Skill skill = new Skill(obj.getLong(PROCESS_ID) + "", obj.getString(PROCESS_NUMBER), obj.getString(PROCESS_NAME), obj.getString(PROCESS_DES), obj.getString(PROCESS_SERVICE_DES2), null);
                // The PROCESS type is what getSkillListByCheckLic uses to send this id to the
                // process form when asking GPTLicenseHelper which ids are in use.
                skill.setType(Skill.Type.PROCESS);
                DynamicObjectCollection suggestedAskDataObjs = obj.getDynamicObjectCollection("entryentity_suggestedask");
                List<SuggestedAskData> suggestedAskDataList = new ArrayList<>(suggestedAskDataObjs.size());

                for (DynamicObject dObjSuggestedAskData : suggestedAskDataObjs) {
                    SuggestedAskData askData = new SuggestedAskData(dObjSuggestedAskData.getPkValue().toString(), dObjSuggestedAskData.getString("question"), dObjSuggestedAskData.getString("fileids"));
                    suggestedAskDataList.add(askData);
                }

                skill.setSuggestedAsks(suggestedAskDataList);
                processListData.add(skill);
            }

            return processListData;
        }
    }

    // 查询单个任务流(处理是否启用、应用过滤、业务域校验)
    public static Skill getProcessByIdAndOther(long id, String appNumber, List<String> blgs) {
        // Applies three gates in order: the enable flag, the app binding, then a blgids check
        // through GaiUtils.canShowSkill. It returns null when the record is missing, fails to load
        // or fails any gate. The user id is read from RequestContext and used both for the default
        // blgs and for the show check.
        Skill skill = null;
        long userId = RequestContext.get().getCurrUserId();
        if (blgs == null) {
            // 获取用户的业务域
            blgs = GaiLicenseUtils.getUserBLG(userId);
        }
        DynamicObject obj;
        try {
            obj = BusinessDataServiceHelper.loadSingle(id, ENTITY_PROCESS);
        } catch (Exception e) {
            // 如果抛异常，以下错误没查到数据，可以忽略！
            // PkFieldException: Primary key is null! Data entitiy type: t_gai_process__JOIN!
            // the field value should no be null object
            return null;
        }
        if (obj == null) {
            return null;
        }

        // 判断任务流是否启用
        if (!obj.getString("enable").equals(EnableEnum.YES.getKeyStr())) {
            // 未启用
            return null;
        }
        // 判断应用是否在任务流里
        List<String> appNumberListInDb = new ArrayList<>();
        // Each row of the app multi-basedata collection is read at property index 1 as the
        // referenced app object, and its number is collected; rows without that object are
        // skipped.
        MulBasedataDynamicObjectCollection appObject = (MulBasedataDynamicObjectCollection) obj.get(KEY_APP);
        if (!appObject.isEmpty()) {
            for (DynamicObject dynamicObject : appObject) {
                if (dynamicObject != null && dynamicObject.get(1) != null) {
                    String appNumberInDb = ((DynamicObject) dynamicObject.get(1)).getString("number");
                    appNumberListInDb.add(appNumberInDb);
                }
            }
        }
        // An app mismatch hides the process only when appNumber is given and the process is bound
        // to at least one app. Example: appNumber "x" with bound apps ["a","b"] returns null,
        // while a process with no bound apps, or a null appNumber, passes.
        if (appNumber != null && !appNumberListInDb.isEmpty() && !appNumberListInDb.contains(appNumber)) {
            // 没找到则返回空，不显示出来
            return null;
        }
        // 判断业务域是否符合需求(根据授权信息判断)
        String blgids = obj.getString(PROCESS_BLGS);
        if (StringUtils.isEmpty(blgids)) {
            // 老数据没有填写blgids时，取606
            blgids = "606";
        }
        String[] blgidArr = blgids.split(",");
        // Whether a blgids id may be shown is decided by GaiUtils.canShowSkill from the product
        // version, user and blgs. The skill is built when any id passes; if none passes, skill
        // stays null.
        String version = LicenseServiceHelper.getProductVersion();
        for (String item : blgidArr) {
            if (GaiUtils.canShowSkill(version, userId, blgs, item)) {
                skill = new Skill(obj.getLong(PROCESS_ID) + "",
                        obj.getString(PROCESS_NUMBER),
                        obj.getString(PROCESS_NAME),
                        obj.getString(PROCESS_DES),
                        obj.getString(PROCESS_SERVICE_DES2),
                        null);
                // 推荐提问
                DynamicObjectCollection suggestedAskDataObjs = obj.getDynamicObjectCollection("entryentity_suggestedask");
                List<SuggestedAskData> suggestedAskDataList = new ArrayList<>(suggestedAskDataObjs.size());
                for (DynamicObject dObjSuggestedAskData : suggestedAskDataObjs) {
                    SuggestedAskData askData = new SuggestedAskData(dObjSuggestedAskData.getPkValue().toString(),
                            dObjSuggestedAskData.getString("question"),
                            dObjSuggestedAskData.getString("fileids"));
                    suggestedAskDataList.add(askData);
                }
                skill.setSuggestedAsks(suggestedAskDataList);
            }
        }
        return skill;
    }

    // 根据ID列表批量获取任务流(处理是否启用、应用过滤、业务域校验)
    public static List<Skill> getProcessByIdsAndOther(Collection<Long> ids, boolean checkBlg) {
        // Null appNumber and blgs mean no app filter is applied, and checkBlg alone decides
        // whether the usage check runs.
        return getProcessByIdsAndOther(ids, null, null, checkBlg);
    }

    /**
     * 批量获取任务流(处理是否启用、应用过滤、业务域校验)
     */
    public static List<Skill> getProcessByIdsAndOther(Collection<Long> ids, String appNumber, List<String> blgs,
            boolean checkBlg) {
        // Empty or null ids return Collections.emptyList(), which is immutable, so callers must
        // not add to that result.
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }
        List<Skill> skillList = Lists.newArrayListWithExpectedSize(ids.size());
        DynamicObject[] doArr;
        try {
            String selectFields = "id,app,number,name,desc,servicedesc," + PROCESS_BLGS
                    + ",entryentity_suggestedask,question,fileids";
            // Only enabled records among the requested ids are loaded, through the cache. Ids that
            // are missing or disabled drop out silently, and any load exception yields the empty
            // list.
            QFilter filter = new QFilter("enable", QCP.equals, EnableEnum.YES.getKeyStr()).and("id", "in", ids);
            Map<Object, DynamicObject> dyos = BusinessDataServiceHelper
                    .loadFromCache(GaiFormIdEnum.GAI_PROCESS.getId(), selectFields, filter.toArray());
            doArr = dyos.values().toArray(new DynamicObject[0]);
        } catch (Exception e) {
            return skillList;
        }
        if (doArr == null || doArr.length == 0) {
            return skillList;
        }
        // 过滤应用
        List<DynamicObject> skillDos = Lists.newArrayListWithExpectedSize(doArr.length);
        // Same app rule as in getProcessByIdAndOther: a process bound to no app passes, and one
        // bound to apps passes only if appNumber is among them. A blank appNumber keeps every
        // record.
        if (StringUtils.isNotBlank(appNumber)) {
            for (DynamicObject skillDo : doArr) {
                List<String> appNumberListInDb = new ArrayList<>();
                MulBasedataDynamicObjectCollection appObject = (MulBasedataDynamicObjectCollection) skillDo.get("app");
                if (!appObject.isEmpty()) {
                    for (DynamicObject dynamicObject : appObject) {
                        if (dynamicObject != null && dynamicObject.get(1) != null) {
                            String appNumberInDb = ((DynamicObject) dynamicObject.get(1)).getString("number");
                            appNumberListInDb.add(appNumberInDb);
                        }
                    }
                }
                if (appNumberListInDb.isEmpty() || appNumberListInDb.contains(appNumber)) {
                    skillDos.add(skillDo);
                }
            }
        } else {
            skillDos.addAll(Arrays.asList(doArr));
        }
        // 生成任务流对象
        for (DynamicObject skillDo : skillDos) {
            // Output order follows the values of the cache map, not the order of the ids
            // collection.
            skillList.add(doToSkill(skillDo));
        }
        // The usage check replaces the list with a filtered copy; with checkBlg false, every
        // enabled process that passes the app filter is returned.
        if (checkBlg) {
            // 检查BLG
            skillList = getSkillListByCheckLic(skillList);
        }
        return skillList;
    }

    /**
     * Splits skill ids by type, checking PROCESS ids against the process form and AGENT ids
     * against the agent form. GPTLicenseHelper reports which of them are in use, and only skills
     * whose id is in the union are kept. Example: skills P1 (process) and A2 (agent), where only
     * P1 is reported, leave [P1]. Every id must parse as a long.
     */
    private static List<Skill> getSkillListByCheckLic(List<Skill> processDataList) {
        Set<Long> processIdList = processDataList.stream()
                .filter(skill -> skill.getType() == Skill.Type.PROCESS)
                .map(skill -> Long.valueOf(skill.getId()))
                .collect(Collectors.toSet());
        Set<Long> agentIdList = processDataList.stream()
                .filter(skill -> skill.getType() == Skill.Type.AGENT)
                .map(skill -> Long.valueOf(skill.getId()))
                .collect(Collectors.toSet());
        // The agent answer is taken first and the process answer is added into the same set, so
        // both forms' results are merged before filtering.
        Set<Long> usedSkillIdList = GPTLicenseHelper
                .getUseBizIds(GaiFormIdEnum.GAI_AGENT.getId(), agentIdList);
        usedSkillIdList.addAll(GPTLicenseHelper
                .getUseBizIds(GaiFormIdEnum.GAI_PROCESS.getId(), processIdList));
        log.info("usedSkillIdList: {}"  , usedSkillIdList.toString());
        processDataList = processDataList.stream()
                .filter(skill -> usedSkillIdList.contains(Long.valueOf(skill.getId())))
                .collect(Collectors.toList());
        return processDataList;
    }

    /**
     * Maps a loaded process record to a Skill with one SuggestedAskData per suggested-question
     * entry row, built from the row's primary key, question and fileids. The record must include
     * the entryentity_suggestedask collection, because its size is read directly.
     */
    public static Skill doToSkill(DynamicObject obj) {
                Skill skill = new Skill(obj.getLong(PROCESS_ID) + "", obj.getString(PROCESS_NUMBER),
                        obj.getString(PROCESS_NAME), obj.getString(PROCESS_DES),
                        obj.getString(PROCESS_SERVICE_DES2), null);
                // 推荐提问
                DynamicObjectCollection suggestedAskDataObjs = obj
                        .getDynamicObjectCollection("entryentity_suggestedask");
                List<SuggestedAskData> suggestedAskDataList = new ArrayList<>(suggestedAskDataObjs.size());
                for (DynamicObject dObjSuggestedAskData : suggestedAskDataObjs) {
                    SuggestedAskData askData = new SuggestedAskData(
                            dObjSuggestedAskData.getPkValue().toString(),
                            dObjSuggestedAskData.getString("question"),
                            dObjSuggestedAskData.getString("fileids"));
                    suggestedAskDataList.add(askData);
                }
                skill.setSuggestedAsks(suggestedAskDataList);
        return skill;
    }

    // 根据number查询任务流
    public static Process getProcessByNumber(String number) {
        // Blank numbers return null before any query. When the cache returns several records for
        // the number, the first map entry is converted.
        if (StringUtils.isBlank(number)) {
            return null;
        }
        QFilter[] filters = new QFilter[]{
                new QFilter(PROCESS_NUMBER, QCP.equals, number)
        };
        // Selects flow and useorg as well, because convertFromDynamicObject reads both into the
        // Process.
        Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(ENTITY_PROCESS, PROCESS_ID + "," + PROCESS_NUMBER + "," + PROCESS_NAME + "," + PROCESS_DES + "," + PROCESS_SERVICE_DES2 + "," + PROCESS_FLOW + "," + PROCESS_USE_ORG + "," + PROCESS_BLGS, filters);
        if (objs == null || objs.isEmpty()) {
            return null;
        } else {
            DynamicObject dynamicObject = objs.entrySet().iterator().next().getValue();
            return convertFromDynamicObject(dynamicObject);
        }
    }

    /**
     * Finds an app number for a process from the operations its flow calls. It decodes the Base64
     * flow, collects the non-zero action ids of JavaPluginAction nodes, then walks those
     * operations in flow order. It returns an empty string when the process, flow, actions or
     * operation ids are absent.
     */
    public static String getAppIdByProcess(long processId) {
        String appId = "";
        Process process = getProcessById(processId);
        String flowStr = process == null ? "" : process.getFlow();
        if (StringUtils.isBlank(flowStr)) {
            return appId;
        }
        Flow flow = JsonUtil.fromBase64String(flowStr);
        List<Action> actionList = flow.actionList();
        if (actionList == null || actionList.isEmpty()) {
            return appId;
        }
        List<Long> operationIds = new ArrayList<>(10);
        for (Action action : actionList) {
            if ((action instanceof JavaPluginAction) && ((JavaPluginAction) action).getActionId() != 0L) {
                operationIds.add(((JavaPluginAction) action).getActionId());
            }
        }
        if (operationIds.isEmpty()) {
            return appId;
        }
        Map<Object, DynamicObject> opMap = BusinessDataServiceHelper.loadFromCache(operationIds.toArray(), EntityMetadataCache.getDataEntityType(ENTITY_OPERATION));
        // Only operations of type "0" count. The first whose app number differs from "gai" ends
        // the walk. If every such operation belongs to "gai", the result is "gai"; if none has
        // type "0", it stays empty. Example: operations [X in app gai, Y in app abc] give "abc",
        // and [X in app gai] alone gives "gai".
        for (Long opId : operationIds) {
            DynamicObject op = opMap.get(opId);
            // A missing operation returns an empty string at once, even if an earlier operation
            // had already set appId.
            if (op == null) {
                return "";
            }
            String type = op.getString(KEY_OPERATION);
            // 只处理操作类型为0的自定义操作
            if (!"0".equals(type)) {
                continue;
            }
            DynamicObject app = op.getDynamicObject(KEY_APP);
            appId = app.getString(PROCESS_NUMBER);
            if (!APP_GAI.equals(appId)) {
                break;
            }
        }
        return appId;
    }

    /**
     * Null in gives null out. A missing useorg becomes 0, and the service description is read
     * under the PROCESS_SERVICE_DES key.
     */
    private static Process convertFromDynamicObject(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        DynamicObject org = (DynamicObject) obj.get(PROCESS_USE_ORG);
        long useorg = org == null ? 0L : org.getLong("id");
        return new Process(obj.getLong(PROCESS_ID),
                obj.getString(PROCESS_NUMBER),
                obj.getString(PROCESS_NAME),
                useorg,
                obj.getString(PROCESS_DES),
                obj.getString(PROCESS_SERVICE_DES),
                obj.getString(PROCESS_FLOW),
                obj.getString(PROCESS_BLGS));
    }


    /**
     * Loads the given group ids and adds each loaded id to the result. When includeChild is set,
     * it also adds the child ids that the group property's query finds from that group's
     * longnumber. Child ids come back as strings and are parsed to longs. A child reached from two
     * requested parents is added twice.
     */
    private static List<Long> getProcessGroupIdArr(Long[] groupIds, boolean includeChild) {
        DynamicObject[] dObjParentGroups = BusinessDataServiceHelper.load(groupIds, MetadataServiceHelper.getDataEntityType(ENTITY_PROCESS));
        List<Long> idArrays = new ArrayList<>(10);
        for (DynamicObject dynamicObject : dObjParentGroups) {
            EntityType entityType = EntityMetadataCache.getDataEntityType(ENTITY_PROCESS);
            String longNumber = dynamicObject.getString("longnumber");
            idArrays.add((Long) dynamicObject.getPkValue());
            if (includeChild) {
                IQuery query = QueryFactory.createQuery();
                GroupProp groupProp = (GroupProp) entityType.getProperty(PROCESS_GROUP);
                List<String> childIdsArrays = query.getChildsId(groupProp, longNumber);
                for (String childGroupId : childIdsArrays) {
                    long id = Long.parseLong(childGroupId);
                    idArrays.add(id);
                }
            }
        }
        return idArrays;
    }

    /**
     * Returns enabled processes in any of the given groups as Skills with suggested questions,
     * newest-modified first, with entry rows ordered by seq. Only the exact group ids are matched,
     * child groups are not expanded, and no blgids or app filter applies.
     */
    public static List<Skill> getProcessListDataByGroupIds(Long[] groupIds) {
        List<Skill> processListData = new ArrayList<Skill>(10);
        QFilter[] qFilters = null;

        qFilters = new QFilter[]{new QFilter("enable", QCP.equals, EnableEnum.YES.getKeyStr()), new QFilter(ProcessService.PROCESS_GROUP, QCP.in, groupIds)};

        DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY_PROCESS, PROCESS_ID + "," + PROCESS_GROUP + "," + PROCESS_NAME + "," + PROCESS_NUMBER + "," + PROCESS_DES + "," + PROCESS_SERVICE_DES2 + ",modifytime," + PROCESS_BLGS + ",entryentity_suggestedask.seq,entryentity_suggestedask.question,entryentity_suggestedask.fileids", qFilters,
                "modifytime desc, entryentity_suggestedask.seq asc");
        if (objs != null) {
            for (DynamicObject obj : objs) {
                Skill processData = new Skill(obj.getLong(PROCESS_ID) + "",
                        obj.getString(PROCESS_NUMBER),
                        obj.getString(PROCESS_NAME),
                        obj.getString(PROCESS_DES),
                        obj.getString(PROCESS_SERVICE_DES2),
                        null);
                // 推荐提问
                DynamicObjectCollection suggestedAskDataObjs = obj.getDynamicObjectCollection("entryentity_suggestedask");
                List<SuggestedAskData> suggestedAskDataList = new ArrayList<>(suggestedAskDataObjs.size());
                for (DynamicObject dObjSuggestedAskData : suggestedAskDataObjs) {
                    SuggestedAskData askData = new SuggestedAskData(dObjSuggestedAskData.getPkValue().toString(),
                            dObjSuggestedAskData.getString("question"),
                            dObjSuggestedAskData.getString("fileids"));
                    suggestedAskDataList.add(askData);
                }
                processData.setSuggestedAsks(suggestedAskDataList);
                processListData.add(processData);
            }
        }
        return processListData;
    }

    // 删除任务流关联的自定义操作
    public static void deleteProcessRefOperation(Object[] processIdArr) {
        // Deletes the operation records referenced by custom-operation nodes in the flows of the
        // given processes, but only for processes whose enable flag is false; enabled processes
        // keep their operations. Each custom-operation node is cast to JavaPluginAction to read
        // its action id.
        IDataEntityType dataEntityType = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_PROCESS.getId())
                .getDataEntityType();
        DynamicObject[] processDoArr = (DynamicObject[]) BusinessDataServiceHelper.load(processIdArr, dataEntityType);
        if (processDoArr != null) {
            for (DynamicObject processDo : processDoArr) {
                if (!processDo.getBoolean("enable")) {
                    // 任务流未启用才进行处理
                    String fflow = processDo.getString("flow");
                    Flow flow = JsonUtil.fromBase64String(fflow);
                    List<Action> actionList = flow.getActions();
                    if (actionList != null && !actionList.isEmpty()) {
                        List<Action> operationActionList = actionList.stream()
                                .filter(Node::isCusOptionNode)
                                .collect(Collectors.toList());
                        List<Long> operationIdList = new ArrayList<>(5);
                        for (int i = 0; i < operationActionList.size(); i++) {
                            JavaPluginAction javaPluginAction = (JavaPluginAction) operationActionList.get(i);
                            operationIdList.add(javaPluginAction.getActionId());
                        }
                        // A flow with no custom-operation nodes skips the delete call and moves on
                        // to the next process.
                        if (!CollectionUtils.isNotEmpty(operationIdList)) {
                            continue;
                        }
                        DeleteServiceHelper.delete(GaiFormIdEnum.GAI_OPERATION.getId(), new QFilter("id", QCP.in, operationIdList).toArray());
                    }
                }
            }
        }
    }

    // 导出任务流组装
    public static JSONArray assemblyExportProcess(Object[] processIdArr) {
        // Builds one JSON object per process holding the serialised process, its referenced
        // operations and prompts, the exporting user as name(id), the client URL, and the process
        // id and name. importProcessWithResult reads the process, operationJa and promptJa keys
        // back.
        RequestContext rc = RequestContext.get();
        DynamicObjectType processDynamicObjectType =
                BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_PROCESS.getId()).getDynamicObjectType();
        DynamicObject[] processDoArr = BusinessDataServiceHelper.load(processIdArr, processDynamicObjectType);
        JSONArray processJa = new JSONArray();
        for (DynamicObject processDo : processDoArr) {
            JSONObject processJo = new JSONObject();
            String flowBase64 = processDo.getString("flow");
            Flow flow = JsonUtil.fromBase64String(flowBase64);
            List<Action> actionList = flow.getActions();
            List<Long> javaPluginActionIdLsit = new ArrayList<>();
            List<Long> llmPromptIdLsit = new ArrayList<>();
            // Each action's type string is parsed as an int into a ProcessNodeType.
            // Custom-operation nodes contribute their action id, LLM nodes their prompt id, and
            // other node types are ignored.
            actionList.forEach(action -> {
                String type = action.getType();
                ProcessNodeType processNodeType = ProcessNodeType.valueOf(Integer.parseInt(type));
                if (processNodeType == ProcessNodeType.CusOption) {
                    JavaPluginAction javaPluginAction = (JavaPluginAction) action;
                    long actionId = javaPluginAction.getActionId();
                    javaPluginActionIdLsit.add(actionId);
                } else if (processNodeType == ProcessNodeType.Llm) {
                    LLMAction llmAction = (LLMAction) action;
                    long llmPromptId = llmAction.getLlmPromptId();
                    llmPromptIdLsit.add(llmPromptId);
                }
            });
            processJo.put("process", DynamicObjectUtils.dynamicObject2Json(processDo, processDynamicObjectType));
            // 自定义操作
            DynamicObject[] operationDoArr = (DynamicObject[]) BusinessDataServiceHelper
                    .load(javaPluginActionIdLsit.toArray(), BusinessDataServiceHelper
                            .newDynamicObject(GaiFormIdEnum.GAI_OPERATION.getId()).getDataEntityType());
            // Each array is added only when its load returns non-null, so an exported object may
            // lack operationJa or promptJa.
            if (operationDoArr != null) {
                JSONArray operationJa = new JSONArray();
                DynamicObjectType operationDynamicObjectType =
                        BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_OPERATION.getId()).getDynamicObjectType();
                for (DynamicObject operationDo : operationDoArr) {
                    operationJa.add(DynamicObjectUtils.dynamicObject2Json(operationDo,
                            operationDynamicObjectType));
                }
                processJo.put("operationJa", operationJa);
            }
            // 提示词
            DynamicObject[] promptDoArr = (DynamicObject[]) BusinessDataServiceHelper
                    .load(llmPromptIdLsit.toArray(), BusinessDataServiceHelper
                            .newDynamicObject(GaiFormIdEnum.GAI_PROMPT.getId()).getDataEntityType());
            if (promptDoArr != null) {
                JSONArray promptJa = new JSONArray();
                DynamicObjectType promptDynamicObjectType =
                        BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_PROMPT.getId()).getDynamicObjectType();
                for (DynamicObject promptDo : promptDoArr) {
                    promptJa.add(DynamicObjectUtils.dynamicObject2Json(promptDo, promptDynamicObjectType));
                }
                processJo.put("promptJa", promptJa);
            }
            processJo.put("user", String.format("%s(%s)", rc.getUserName(), rc.getCurrUserId()));
            processJo.put("clientUrl", rc.getClientFullContextPath());
            processJo.put("processId", processDo.getPkValue());
            processJo.put("processName", processDo.getString("name"));
            processJa.add(processJo);
        }
        return processJa;
    }

    /**
     * Recreates each exported operation. The JSON string becomes a DynamicObject, is copied into a
     * fresh operation object, and is saved only when no record with its primary key exists. Any
     * importType other than the increment id deletes the existing record first, so the save
     * replaces it. In increment mode, an existing record is logged and left unchanged.
     */
    public static void importOperation(String importType, JSONArray operationJa) {
        String ids = "";
        for (Object obj : operationJa) {
            DynamicObject newOperationDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_OPERATION.getId());
            DynamicObject operationDo = DynamicObjectUtils.json2DynamicObject((String) obj, newOperationDo.getDynamicObjectType());
            DynamicObjectUtils.copyDynamicObject(operationDo, newOperationDo, 2, false, false, false);
            boolean increment = StringUtils.equalsIgnoreCase(importType, ImportTypeEnum.INCREMENT.getId());
            if (!increment) {
                DeleteServiceHelper.delete(newOperationDo.getDataEntityType(), new Object[]{newOperationDo.getPkValue()});
            }
            if (!QueryServiceHelper.exists(GaiFormIdEnum.GAI_OPERATION.getId(), newOperationDo.getPkValue())) {
                // After the save, resetCreateInfo reloads the record and stamps the current user
                // as creator and modifier and now as both times, leaving the imported orgs as they
                // are.
                SaveServiceHelper.save(new DynamicObject[]{newOperationDo});
                resetCreateInfo(newOperationDo, true, false);
                // ids gathers the saved keys, comma-separated, only for the log line after the
                // loop.
                ids = StringUtils.isNotEmpty(ids) ? String.format("%s,%s", ids, newOperationDo.getPkValue())
                        : newOperationDo.getPkValue() + "";
            } else {
                log.warn("导入方式:{}, 自定义操作：{}({})已存在，忽略本次导入", importType,
                        newOperationDo.getString("name"), newOperationDo.getString("number"));
            }
        }
        log.info("成功导入自定义操作：{}", ids);
    }

    /**
     * Passing 0 makes resetCreateOrg fall back to the current request's org.
     */
    public static Map<String, Integer> importProcessWithResult(String content, String importType, boolean increment) {
        return importProcessWithResult(content, importType, increment, 0L);
    }

    /**
     * Imports the JSON that assemblyExportProcess produces and returns successCount and
     * ingoreCount. In increment mode, a process whose primary key already exists is counted as
     * ignored and its operations are not imported. Otherwise the existing record is deleted and
     * the import always counts as a success. Prompts are processed for every element in both
     * cases.
     */
    public static Map<String, Integer> importProcessWithResult(String content, String importType, boolean increment, long createOrgId) {
        Map<String, Integer> map = new HashMap<>(2);
        int successCount = 0;
        int ingoreCount = 0;
        JSONArray resultJa = JSON.parseArray(content);

        for (Object processObj : resultJa) {
            JSONObject processJo = (JSONObject) processObj;
            String process = processJo.getString("process");
            JSONArray promptJa = JSON.parseArray(processJo.getString("promptJa"));
            JSONArray operationJa = JSON.parseArray(processJo.getString("operationJa"));
            DynamicObject newProcessDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_PROCESS.getId());
            DynamicObject processDo = DynamicObjectUtils.json2DynamicObject(process, newProcessDo.getDynamicObjectType());
            // The exists check and the delete below both use the primary key carried by this copy.
            newProcessDo = DynamicObjectUtils.deepCopy(processDo, true, false);
            // Example: two processes in increment mode, the first already present, give
            // successCount 1 and ingoreCount 1.
            if (increment) {
                resetBasicInfo(newProcessDo);
                resetCreateOrg(newProcessDo, createOrgId);
                if (!QueryServiceHelper.exists(GaiFormIdEnum.GAI_PROCESS.getId(), newProcessDo.getPkValue())) {
                    // importProcess saves the process and then its operations. The operations
                    // choose between replace and skip from importType, while the process and its
                    // prompts follow the increment flag.
                    importProcess(importType, newProcessDo, operationJa);
                    ++successCount;
                } else {
                    ++ingoreCount;
                    log.warn("导入方式:{}, 任务流：{}({})已存在，忽略本次导入", importType, newProcessDo.getString("name"), newProcessDo.getString("number"));
                }
            } else {
                log.warn("导入方式:{}, 任务流：{}({})", importType, newProcessDo.getString("name"), newProcessDo.getString("number"));

                // Deleting before the save makes the import replace the stored process; creator,
                // times and orgs are then reset as in increment mode.
                DeleteServiceHelper.delete(newProcessDo.getDataEntityType(), new Object[]{newProcessDo.getPkValue()});
                resetBasicInfo(newProcessDo);
                resetCreateOrg(newProcessDo, createOrgId);
                importProcess(importType, newProcessDo, operationJa);
                ++successCount;
            }

            String ids = "";

            for (Object obj : promptJa) {
                DynamicObject newPromptDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_PROMPT.getId());
                DynamicObject promptDo = DynamicObjectUtils.json2DynamicObject((String) obj, newPromptDo.getDynamicObjectType());
                newPromptDo = DynamicObjectUtils.deepCopy(promptDo, true, false);
                if (!increment) {
                    DeleteServiceHelper.delete(newPromptDo.getDataEntityType(), new Object[]{newPromptDo.getPkValue()});
                }

                if (!QueryServiceHelper.exists(GaiFormIdEnum.GAI_PROMPT.getId(), newPromptDo.getPkValue())) {
                    // The prompt repository config rows are cleared before the save, so imported
                    // prompts carry none.
                    newPromptDo.set("prompt_repo_config", new DynamicObjectCollection());
                    resetBasicInfo(newPromptDo);
                    resetCreateOrg(newPromptDo, createOrgId);
                    importPrompt(newPromptDo);
                    ids = StringUtils.isNotEmpty(ids) ? String.format("%s,%s", ids, newPromptDo.getPkValue()) : newPromptDo.getPkValue() + "";
                } else {
                    log.warn("提示词：{}({})已存在，忽略本次导入", newPromptDo.getString("name"), newPromptDo.getString("number"));
                }
            }
            log.info("成功导入Prompt：{}", ids);
        }
        map.put("successCount", successCount);
        map.put("ingoreCount", ingoreCount);
        return map;
    }

    /**
     * A createOrgId of 0 or less means the current request's org. The loaded bos_org object, with
     * id, name and number, is set as org, createorg and useorg alike.
     */
    private static void resetCreateOrg(DynamicObject newProcessDo, long createOrgId) {
        if (createOrgId <= 0) {
            createOrgId = RequestContext.get().getOrgId();
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingle(createOrgId, "bos_org", String.format("%s,%s,%s", "id", "name", "number"));
        newProcessDo.set("org", org);
        newProcessDo.set("createorg", org);
        newProcessDo.set("useorg", org);
    }

    /**
     * Stamps the current user as creator and modifier and now as both times on the unsaved object,
     * before the save operation runs.
     */
    private static void resetBasicInfo(DynamicObject newProcessDo) {
        RequestContext rc = RequestContext.get();
        newProcessDo.set("creator", rc.getCurrUserId());
        newProcessDo.set("modifier", rc.getCurrUserId());
        newProcessDo.set("createtime", KDDateUtils.now());
        newProcessDo.set("modifytime", KDDateUtils.now());

    }

    /**
     * Runs the full save operation for the process and throws KDBizException with the result
     * message on failure, so a rejected process stops the import before its operations are
     * written.
     */
    private static void importProcess(String importType, DynamicObject newProcessDo, JSONArray operationJa) {
        OperationResult opResult = SaveServiceHelper.saveOperate("gai_process",
                new DynamicObject[]{newProcessDo}, OperateOption.create());
        if (!opResult.isSuccess()) {
            throw new KDBizException(OperationResultUtil.getOperationResultMessage(opResult));
        }
        importOperation(importType, operationJa);
    }


    /**
     * Replaces the org row of one data record in the given aidb table: it deletes the rows whose
     * fdataid equals bdId, then inserts one row with orgId as both create and use org, and logs
     * the insert result.
     */
    private static void fixBdU(String tableName, long bdId, long orgId) {
        DB.execute(DBRoute.of("aidb"), "delete from " + tableName + " where fdataid = ?", new Object[]{bdId});
        boolean flag = DB.execute(DBRoute.of("aidb"), "insert into " + tableName + "(fdataid, fcreateorgid, fuseorgid) values(?,?,?)", new Object[]{bdId, orgId, orgId});
        log.info("fixBdU {} : {}", tableName, flag);
    }

    /**
     * Runs the gai_prompt save operation and throws KDBizException carrying the operation messages
     * if it fails.
     */
    public static void importPrompt(DynamicObject newPromptDo) {
        OperationResult opResult = SaveServiceHelper.saveOperate("gai_prompt",
                new DynamicObject[]{newPromptDo}, OperateOption.create());
        if (!opResult.isSuccess()) {
            throw new KDBizException(OperationResultUtil.getOperationResultMessage(opResult));
        }
    }

    /**
     * Rewrites the multilingual name rows in the table named after the entity alias plus "_l": it
     * removes the record's rows and inserts one zh_CN row with a newly generated string id and the
     * record's current name.
     */
    private static void fillMultiLangName(DynamicObject dynamicObject) {
        String multiLangTableName = String.format("%s_l", dynamicObject.getDataEntityType().getAlias());
        DB.execute(DBRoute.of("aidb"), String.format("delete from %s where fid = ?", multiLangTableName), new Object[]{dynamicObject.getPkValue()});
        DB.execute(DBRoute.of("aidb"), String.format("insert into %s(fpkid, fid, flocaleid, fname) values(?,?,?,?)", multiLangTableName), new Object[]{ID.genStringId(), dynamicObject.getPkValue(), "zh_CN", dynamicObject.getString("name")});
    }

    /**
     * The record must already be saved, because it is reloaded by primary key and that copy is the
     * one updated. The locale name is copied across. User fields and orgs change only when their
     * flags are set, and the orgs take the request's org id. Both times become now.
     */
    public static void resetCreateInfo(DynamicObject dynamicObject, boolean resetUser, boolean resetOrg) {
        RequestContext rc = RequestContext.get();
        DynamicObject updateDo = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), dynamicObject.getDynamicObjectType());
        updateDo.set("name", dynamicObject.getLocaleString("name"));
        if (resetUser) {
            updateDo.set("creator", rc.getCurrUserId());
            updateDo.set("modifier", rc.getCurrUserId());
        }
        if (resetOrg) {
            updateDo.set("org", rc.getOrgId());
            updateDo.set("createorg", rc.getOrgId());
            updateDo.set("useorg", rc.getOrgId());
        }
        updateDo.set("createtime", KDDateUtils.now());
        updateDo.set("modifytime", KDDateUtils.now());
        SaveServiceHelper.update(new DynamicObject[]{updateDo});
    }

}
