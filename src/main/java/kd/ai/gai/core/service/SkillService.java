/*
 * Stores and reads the skills attached to an assistant: each "gai_skill" row links an assistant to
 * an agent or process id, with an order and a service description. clearAndSaveList replaces an
 * assistant's rows wholesale. getList and getSkills read the rows from cache, load the matching
 * agents through AgentService and processes through ProcessService, and build Skill objects. They
 * drop any row whose agent or process was not returned. getSkillList and permissionCheck narrow a
 * list to ids the current user may see on the agent and process forms. getPermissionList applies
 * that narrowing unless the assistant is flagged for all staff.
 */
package kd.ai.gai.core.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.AgentSample;
import kd.ai.gai.core.domain.dto.agent.Question;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.domain.vo.SuggestedAskData;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.service.agent.AgentService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class SkillService {

    public static final String ID = "id";

    public static final String NUMBER = "number";


    public static final String ASSISTANT = "assistant";


    public static final String ORDER = "order";

    public static final String SKILL_ID = "skillid";

    public static final String SKILL_TYPE = "skilltype";



    public static final String SKILL_SERVICE_DES = "skillservicedesc";

    /**
     * Gives "id,skillid,skilltype,skillservicedesc,order", the columns loaded from gai_skill when
     * listing. Both read paths also sort on "order".
     */
    private static final String QUERY_4_LIST_FIELDS = ID+","
            +SKILL_ID+","+SKILL_TYPE+","+SKILL_SERVICE_DES+","+ORDER;


    public static final String SKILL_FORM_ID = "gai_skill";

    public static final String AGENT_FORM_ID = "gai_agent";

    public static final String PROCESS_FORM_ID = "gai_process";

    private static final Log log = LogFactory.getLog(SkillService.class);


    /**
     * Fills only id (agentId as a string), type AGENT, the given order and the agent's
     * description. These are the only values clearAndSaveList writes, besides the assistant.
     */
    public static Skill Agent2Skill4Save(Agent agent,int order){
        Skill skill = new Skill();
        skill.setId(agent.getAgentId()+"");
        skill.setType(Skill.Type.AGENT);
        skill.setOrder(order);
        skill.setServiceDes(agent.getDescription());
        return skill;
    }


    /**
     * Process numbers are resolved through ProcessService, giving 0 when no process matches. Every
     * other type is looked up as an agent number.
     */
    public static long getIdByNumber(Skill.Type skillType, String skillNumber) {
        if (skillType == Skill.Type.PROCESS){
            kd.ai.gai.core.domain.dto.Process processByNumber = ProcessService.getProcessByNumber(skillNumber);
            if (processByNumber!=null){
                return processByNumber.getId();
            }
            return 0l;
        }
        return AgentService.getAgentIdByNumber(skillNumber);
    }


    /**
     * All existing rows of the assistant are deleted before the new ones are saved, so skillList
     * becomes the complete set. An empty list leaves the assistant with no skills.
     */
    public static void clearAndSaveList(long assistantId,List<Skill> skillList) {
        QFilter qFilter = new QFilter(ASSISTANT,"=", assistantId);
        //先清空已有的数据
        DeleteServiceHelper.delete(SKILL_FORM_ID,new QFilter[]{qFilter});

        DynamicObject[] dynamicObjects = new DynamicObject[skillList.size()];
        for (int i=0;i<skillList.size();i++) {
            Skill skill = skillList.get(i);
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(SKILL_FORM_ID);
            dynamicObject.set(ORDER,skill.getOrder());
            dynamicObject.set(SKILL_SERVICE_DES,skill.getServiceDes());
            dynamicObject.set(SKILL_ID,skill.getId());
            dynamicObject.set(SKILL_TYPE,skill.getType());
            dynamicObject.set(ASSISTANT,assistantId);
            dynamicObjects[i] = dynamicObject;
        }
        SaveServiceHelper.save(dynamicObjects);

    }

    public static List<Skill> getList(long assistantId, String appId, List<String> blgs, boolean forceShowAllAgent, boolean checkBlg){
        return getSkills(assistantId, appId, blgs, forceShowAllAgent, checkBlg);
    }

    public static List<Skill> getList(long assistantId, String appId, List<String> blgs, boolean forceShowAllAgent){
        return getSkills(assistantId, appId, blgs, forceShowAllAgent, true);
    }

    /**
     * Delegates to getList(long, boolean) with checkBlg true, which uses the agent and process
     * lookups that take no appId or blgs.
     */
    public static List<Skill> getList(long assistantId) {
        return getList(assistantId, true);
    }

    public static List<Skill> getList(long assistantId, String appId, List<String> blgs){
        return getSkills(assistantId, appId, blgs, false, true);
    }


    /**
     * Loads skills with the default flags. Only when the assistant is not an all-staff assistant
     * does it filter them in place through getSkillList with isFull false.
     */
    public static List<Skill> getPermissionList(long assistantId, String appId, List<String> blgs){

        List<Skill> skills = getSkills(assistantId, appId, blgs, false, true);
        //非全员助手才进行权限校验
        if(!isAllStaffAssistant(assistantId)){
            return getSkillList(skills, false);
        }

        return skills;
    }

    /**
     * Loads the assistant record by id from the GAI_ASS form and returns its "allstaffassistant"
     * flag.
     */
    public static boolean isAllStaffAssistant(long assistantId){
        //查询是否为全员助手
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(assistantId, GaiFormIdEnum.GAI_ASS.getId());

        return dynamicObject.getBoolean("allstaffassistant");
    }
    
    /**
     * Same mapping as getSkills, but the agent and process lookups receive only the ids and
     * checkBlg. Assistant id 0 returns an empty mutable list without querying.
     */
    public static List<Skill> getList(long assistantId, boolean checkBlg) {
        if (assistantId == 0) {
            return new ArrayList<>();
        }
        QFilter qFilter = new QFilter(ASSISTANT,"=",assistantId);
        Map<Object, DynamicObject> doMap = BusinessDataServiceHelper.loadFromCache(SKILL_FORM_ID,
                QUERY_4_LIST_FIELDS,
                new QFilter[]{qFilter},"order");
        Collection<DynamicObject> dynamicObjects = doMap.values();
        // Distinct skill ids from all rows go into one set, and that same set is passed to both
        // the agent and the process lookup.
        Set<Long> skillIdSet = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong(SKILL_ID)).collect(Collectors.toSet());
        List<AgentSample> agents = AgentService.getAgentListByIdList(Lists.newArrayList(skillIdSet), checkBlg);
        Map<Long, AgentSample> agentMap = Maps.newHashMapWithExpectedSize(agents.size());
        for (AgentSample agent : agents) {
            Long id = Long.valueOf(agent.getAgentId());
            agentMap.put(id,agent);
        }
        //处理 技能子类
        List<Skill> processList = ProcessService.getProcessByIdsAndOther(skillIdSet, checkBlg);
        Map<Long, Skill> processMap = Maps.newHashMapWithExpectedSize(agents.size());
        for (Skill skill : processList) {
            Long id = Long.valueOf(skill.getId());
            processMap.put(id, skill);
        }
        List<Skill> skills = Lists.newArrayListWithExpectedSize(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            Skill skill = new Skill();
            long skillId = dynamicObject.getLong(SKILL_ID);
            String skillServiceDesc = dynamicObject.getString(SKILL_SERVICE_DES);

            skill.setId(skillId+"");
            String skillType = dynamicObject.getString(SKILL_TYPE);
            AgentSample agent;
            // The stored type string is compared with AGENT's enum name. Any other value,
            // including null, is handled as a process.
            if (Skill.Type.AGENT.name().equals(skillType)) {
                agent = agentMap.get(skillId);
                if (agent == null) {
                    log.info("这个id：{}没有对应的agent，已经忽略",skillId);
                    continue;
                }
                skill.setType(Skill.Type.AGENT);
                skill.setName(agent.getName());
                skill.setNumber(agent.getNumber());
                skill.setPicture(agent.getPicture());
                skill.setBgColor(agent.getBgColor());
                skill.setPrologue(agent.getPrologue());
                List<Question> questions = agent.getQuestionList();
                List<SuggestedAskData> suggestedAskDataList = new ArrayList<>();
                if (questions != null) {
                    for (Question question : questions) {
                        // Each agent question becomes a suggested ask with "1" as the first
                        // argument and null as the third. When the question list is null,
                        // suggestedAsks is left unset.
                        suggestedAskDataList.add(new SuggestedAskData("1", question.getValue(), null));
                    }
                    skill.setSuggestedAsks(suggestedAskDataList);
                }
            }else{
                skill.setType(Skill.Type.PROCESS);
                Skill process = processMap.get(skillId);
                if (process == null) {
                    log.info("这个id：{}没有对应的process，已经忽略",skillId);
                    continue;
                }
                skill.setName(process.getName());
                skill.setNumber(process.getNumber());
                skill.setSuggestedAsks(process.getSuggestedAsks());
                skill.setPrologue(process.getPrologue());
            }
            // The service description and order always come from the gai_skill row, not from the
            // agent or process.
            skill.setServiceDes(skillServiceDesc);
            skill.setOrder(dynamicObject.getInt(ORDER));
            skills.add(skill);
        }
        return skills;
    }

    /**
     * 过滤权限
     * @param skillList 待过滤的技能列表
     * @param isFull 为true时不过滤
     * @return 有权限的技能列表
     */
    public static List<Skill> getSkillList(List<Skill> skillList, boolean isFull) {
        // With isFull true the list is returned untouched. Otherwise, skills whose id is not among
        // the visible enabled ids are removed from the passed list itself, which is also returned,
        // so it must be mutable. Agent ids and process ids are pooled into one list before the
        // check.
        if (!isFull){
            //检查权限，并过滤出有权限的技能
            //智能体有权限的
            List<Long> ids= new ArrayList<>(10);
            ids.addAll(permissionCheck(AGENT_FORM_ID));
            //技能模型有权限的
            ids.addAll(permissionCheck(PROCESS_FORM_ID));
            if (!skillList.isEmpty()) {
                Iterator<Skill> iterator = skillList.iterator();
                while (iterator.hasNext()) {
                    Skill skill = iterator.next();
                    // Skill ids are stored as strings, so each is parsed to long before it is
                    // matched against the permitted ids.
                    if (!ids.contains(Long.parseLong(skill.getId()))) {
                        iterator.remove();
                    }
                }
            }
        }
        return skillList;
    }

    /**
     * 校验查看权限
     * @param formId 表单标识
     * @return 有权限的已启用数据id
     */
    public static List<Long> permissionCheck(String formId){
        // Only records whose enable field equals EnableEnum.YES's key count as visible.
        QFilter qFilter = new QFilter("enable","=", EnableEnum.YES.getKeyStr());
        long userId = RequestContext.get().getCurrUserId();
        MainEntityType met = MetadataServiceHelper.getDataEntityType(formId);
        // The entity's app number from its metadata is converted to the app id that the
        // data-permission lookup expects.
        String appId = BizAppServiceHelp.getAppIdByAppNumber(met.getAppId());
        QFilter permissionFilter = PermissionServiceHelper.getDataPermission(userId, appId, formId);
        List<Long> ids=new ArrayList<>();
        // With no permission filter the method returns an empty list. getSkillList then removes
        // every skill whose id is not permitted through the other form.
        if (permissionFilter==null){
            return ids;
        }
        qFilter.and(permissionFilter);

        // Loads only the id field of records that are both enabled and within the user's data
        // permission.
        DynamicObject[] toolDoArr = BusinessDataServiceHelper.load(formId, "id", new QFilter[] { qFilter });
        if (null != toolDoArr && toolDoArr.length > 0) {
            for (DynamicObject toolDo : toolDoArr) {
                ids.add(toolDo.getLong("id"));
            }
        }
        return ids;
    }


    /**
     * Main read path: same row-to-skill mapping as getList(long, boolean), but appId and
     * forceShowAllAgent go to the agent lookup, and appId and blgs go to the process lookup.
     * Assistant id 0 returns an empty mutable list.
     */
    public static List<Skill> getSkills(long assistantId,String appId,List<String> blgs,boolean forceShowAllAgent, boolean checkBlg) {
        if (assistantId == 0) {
            return new ArrayList<>();
        }
        QFilter qFilter = new QFilter(ASSISTANT,"=",assistantId);
        Map<Object, DynamicObject> doMap = BusinessDataServiceHelper.loadFromCache(SKILL_FORM_ID,
                QUERY_4_LIST_FIELDS,
                new QFilter[]{qFilter},"order");
        Collection<DynamicObject> dynamicObjects = doMap.values();
        Set<Long> skillIdSet = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong(SKILL_ID)).collect(Collectors.toSet());
        // Only agents that this call returns produce AGENT skills; a row whose agent is missing is
        // logged and skipped below.
        List<AgentSample> agents = AgentService.getAgentListByIdList(Lists.newArrayList(skillIdSet), appId,forceShowAllAgent, checkBlg);
        Map<Long, AgentSample> agentMap = Maps.newHashMapWithExpectedSize(agents.size());
        for (AgentSample agent : agents) {
            Long id = Long.valueOf(agent.getAgentId());
            agentMap.put(id,agent);
        }
        // Process skills are built from ProcessService's results, and a row without a matching
        // process is logged and skipped below.
        List<Skill> processList = ProcessService.getProcessByIdsAndOther(skillIdSet, appId, blgs, checkBlg);
        Map<Long, Skill> processMap = Maps.newHashMapWithExpectedSize(agents.size());
        for (Skill skill : processList) {
            Long id = Long.valueOf(skill.getId());
            processMap.put(id, skill);
        }
        List<Skill> skills = Lists.newArrayListWithExpectedSize(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            Skill skill = new Skill();
            long skillId = dynamicObject.getLong(SKILL_ID);
            String skillServiceDesc = dynamicObject.getString(SKILL_SERVICE_DES);

            skill.setId(skillId+"");
            String skillType = dynamicObject.getString(SKILL_TYPE);
            AgentSample agent;
            if (Skill.Type.AGENT.name().equals(skillType)) {
                agent = agentMap.get(skillId);
                if (agent == null) {
                    log.info("这个id：{}没有对应的agent，已经忽略",skillId);
                    continue;
                }
                skill.setType(Skill.Type.AGENT);
                skill.setName(agent.getName());
                skill.setNumber(agent.getNumber());
                skill.setPicture(agent.getPicture());
                skill.setBgColor(agent.getBgColor());
                skill.setPrologue(agent.getPrologue());
                List<Question> questions = agent.getQuestionList();
                List<SuggestedAskData> suggestedAskDataList = new ArrayList<>();
                if (questions != null) {
                    for (Question question : questions) {
                        suggestedAskDataList.add(new SuggestedAskData("1", question.getValue(), null));
                    }
                    skill.setSuggestedAsks(suggestedAskDataList);
                }
            }else{
                skill.setType(Skill.Type.PROCESS);
                Skill process = processMap.get(skillId);
                if (process == null) {
                    log.info("这个id：{}没有对应的process，已经忽略",skillId);
                    continue;
                }
                skill.setName(process.getName());
                skill.setNumber(process.getNumber());
                skill.setSuggestedAsks(process.getSuggestedAsks());
                skill.setPrologue(process.getPrologue());
            }
            skill.setServiceDes(skillServiceDesc);
            skill.setOrder(dynamicObject.getInt(ORDER));
            skills.add(skill);
        }
        return skills;
    }
}
