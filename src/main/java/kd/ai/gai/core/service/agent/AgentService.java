/*
 * Loads agent records from the gai_agent form and turns them into DTOs: a full Agent, with
 * optional repo, tool, prompt and process details, a lighter AgentSample, or a map keyed by
 * assistant id. trans2Agent and trans2AgentSample are the shared converters, and both pass the
 * stored picture through assemblyPictureWebUrl, which turns relative paths into full URLs tagged
 * with the current account id. The list methods narrow results by enabled flag, id list, app
 * binding and license. getAgentSamplePage pages by modifytime and id, and getAgentPage reuses it,
 * then reloads that page's agents with full details. Sample paging also writes: preset pictures
 * are uploaded and saved back on the way.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.AgentSample;
import kd.ai.gai.core.domain.dto.agent.AiccAgentConfig;
import kd.ai.gai.core.domain.dto.agent.OpenApi;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.ai.gai.core.domain.dto.agent.Prompt;
import kd.ai.gai.core.domain.dto.agent.Question;
import kd.ai.gai.core.domain.dto.agent.Repo;
import kd.ai.gai.core.domain.dto.agent.Tool;
import kd.ai.gai.core.domain.dto.agent.VarParam;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static methods and a static logger, so it keeps no per-call state and needs no
 * instance.
 */
public class AgentService {

    private static final Log log = LogFactory.getLog(AgentService.class);
    
    /**
     * Returns null both when the record does not exist and when loading throws; the exception is
     * only logged, so callers cannot tell the two cases apart.
     */
    public static Agent getAgent(long id, boolean needDetail) {
        DynamicObject agentDo = null;
        try {
            agentDo = BusinessDataServiceHelper.loadSingle(id, GaiFormIdEnum.GAI_AGENT.getId());
        } catch (Exception e) {
            log.error("getAgent error.", e.getMessage());
            return null;
        }
        if (agentDo == null) {
            return null;
        } else {
            // The "gai_agent" service config supplies the fallback LLM that trans2Agent uses when
            // the agent record has none of its own.
            AiccAgentConfig aiccAgentConfig = AgentServiceService.getAgentService("gai_agent");
            Agent agent = trans2Agent(agentDo, needDetail, aiccAgentConfig);

            return agent;
        }
    }


    /**
     * 基于number查询ID
     * @param number
     * @return
     */
    public static long getAgentIdByNumber(String number) {

        // Blank input and no match both give 0, so 0 means "not found" to callers.
        if (StringUtils.isBlank(number)) {
            return 0;
        }

        QFilter[] filters = {new QFilter("number", "=", number)};
        // Reads through the cache and filters on number only; enabled and disabled agents are both
        // found.
        Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(
                "gai_agent", "id,number,name", filters);
        
        if (objs == null || objs.isEmpty()) {
            return 0;
        }
        
        // Takes the first key the map yields, so if several records share a number, which id comes
        // back depends on the map's iteration order.
        return (Long) objs.keySet().iterator().next();
    }


    /**
     * Converts a loaded agent record into an Agent; a null record gives null. Questions are always
     * filled in, while repo, tool, prompt and process lists are built only when needDetail is
     * true. The config argument is read only when the record's llm field is empty.
     */
    public static Agent trans2Agent(DynamicObject agentDo, boolean needDetail, AiccAgentConfig aiccAgentConfig) {
        Agent agent = null;
        if (agentDo != null) {
            agent = new Agent();
            // Agent id and assistant id both hold the same primary key, so callers may use either.
            agent.setAgentId((Long) agentDo.getPkValue());
            agent.setAssistantId((Long) agentDo.getPkValue());
            String picture = agentDo.getString("picture");
            // Turns the stored path into a full URL with the account id appended; see
            // assemblyPictureWebUrl.
            picture = assemblyPictureWebUrl(picture);
            agent.setPicture(picture);
            String bgColor = agentDo.getString("bgcolor");
            // An empty background color falls back to the fixed default, so the Agent never
            // carries an empty color.
            agent.setBgColor(org.apache.commons.lang3.StringUtils.isNotEmpty(bgColor) ? bgColor : "#EAF6FF");
            agent.setNumber(agentDo.getString("number"));
            agent.setName(agentDo.getString("name"));
            agent.setDescription(agentDo.getString("description"));
            agent.setAgentName(agentDo.getString("agentname"));
            agent.setVersion(agentDo.getString("version"));
            agent.setPrologue(agentDo.getString("prologue"));
            agent.setLlm(agentDo.getString("llm"));
            agent.setLlmStyle(agentDo.getString("llmstyle"));
            agent.setRepoAutoCall(agentDo.getInt("repoautocall"));
            // With no LLM on the agent, llm, style and llm number all come from the service
            // config, and the llm number equals that config's llm. Otherwise the stored llm is
            // looked up as an AICC service, and that service's "llm" entry becomes the number.
            if (org.apache.commons.lang3.StringUtils.isEmpty(agent.getLlm())) {
                agent.setLlm(aiccAgentConfig.getLlm());
                agent.setLlmStyle(aiccAgentConfig.getLlmStyle());
                agent.setLlmNumber(aiccAgentConfig.getLlm());
            } else {
                Map<String, Object> service = AiccService.queryLlmAiccService(agentDo.getString("llm"));
                String llm = (String) service.get("llm");
                agent.setLlmNumber(llm);
            }

            agent.setRoleMode(agentDo.getString("rolemode"));
            agent.setType(agentDo.getString("type"));
            agent.setRememberCount(agentDo.getInt("remembercount"));
            String roledesc = agentDo.getString("roledesc_tag");
            // Non-greedily removes every span from one "#####" to the next, and [\s\S] lets a span
            // cross line breaks; for example "A#####x\ny#####B" becomes "AB".
            roledesc = roledesc.replaceAll("#####[\\s\\S]*?#####", "");

            agent.setRoleDescTag(roledesc);
            // The boolean enable flag is stored on the DTO as the YES or NO key string of
            // EnableEnum.
            agent.setEnable(agentDo.getBoolean("enable") ? EnableEnum.YES.getKeyStr() : EnableEnum.NO.getKeyStr());

            DynamicObject modifierDo = agentDo.getDynamicObject("modifier");
            // A missing modifier gives an empty name, not null.
            agent.setModifierName(modifierDo == null ? "" : modifierDo.getString("name"));
            // The modify time stays unset when the date is null; otherwise it is formatted with
            // the platform date-time format.
            if (agentDo.getDate("modifytime") != null) {
                agent.setModifyTime(KDDateFormatUtils.getDateTimeFormat().format(agentDo.getDate("modifytime")));
            }

            DynamicObjectCollection questionDoc = agentDo.getDynamicObjectCollection("gai_agent_start");
            DynamicObjectCollection repoDoc = agentDo.getDynamicObjectCollection("gai_agent_repo");
            DynamicObjectCollection toolDoc = agentDo.getDynamicObjectCollection("gai_agent_tool");
            DynamicObjectCollection promptDoc = agentDo.getDynamicObjectCollection("gai_agent_prompt");
            DynamicObjectCollection processDoc = agentDo.getDynamicObjectCollection("gai_agent_process");
            // These lists start as null and stay null when their source collection is null or
            // empty, or when needDetail is false. Callers therefore receive null, not an empty
            // list.
            List<Question> questionList = null;
            List<Repo> repoList = null;
            List<Tool> toolList = null;
            List<Tool> toolLists = null;
            List<Prompt> promptList = null;
            List<kd.ai.gai.core.domain.dto.agent.Process> processList = null;
            List<OpenApi> openApiList = null;

            if (questionDoc != null && !questionDoc.isEmpty()) {
                questionList = new ArrayList<>(questionDoc.size());
                for (DynamicObject questionDo : questionDoc) {
                    // Start-question rows with no question value are skipped, so the list may be
                    // shorter than the collection, or even empty but non-null.
                    if (questionDo.get("question") == null) {
                        continue;
                    }
                    ILocaleString questionLocaleString = questionDo.getLocaleString("question");
                    Question question = new Question();
                    question.setId(StrUtils.longAsString((Long) questionDo.getPkValue()));
                    question.setValue(questionLocaleString.getLocaleValue());

                    questionList.add(question);
                }
            }

            // 仅在需要详情时查询以下信息
            if (needDetail) {
                // 查询资源库信息
                if (repoDoc != null && !repoDoc.isEmpty()) {
                    repoList = new ArrayList<>(repoDoc.size());
                    for (DynamicObject repoDo : repoDoc) {
                        // Repo rows whose reference is unset are skipped; the DTO takes id,
                        // number, name and desc from the referenced repo record.
                        DynamicObject referRepoDo = repoDo.getDynamicObject("repo");
                        if (referRepoDo == null) {
                            continue;
                        }
                        Repo repo = new Repo();
                        repo.setId((Long) referRepoDo.getPkValue());
                        repo.setNumber(referRepoDo.getString("number"));
                        repo.setName(referRepoDo.getString("name"));
                        repo.setDescription(referRepoDo.getString("desc"));

                        repoList.add(repo);
                    }
                }

                // 查询技能信息
                if (toolDoc != null && !toolDoc.isEmpty()) {
                    toolList = new ArrayList<>(toolDoc.size());
                    toolLists = new ArrayList<>(toolDoc.size());
                    List<Long> toolIdList = new ArrayList<>(toolDoc.size());
                    // Sorting the entry rows by seq ascending sets the order of the final tool
                    // list, because the matching loop below walks toolDoc in this order.
                    toolDoc.sort(new Comparator<DynamicObject>() {
                        @Override
                        public int compare(DynamicObject o1, DynamicObject o2) {
                            return o1.getInt("seq") - o2.getInt("seq");
                        }
                    });

                    // Collects referenced tool ids, skipping rows with no tool, so all full tool
                    // records can be loaded in one batch call.
                    for (DynamicObject toolDo : toolDoc) {
                        DynamicObject referToolDo = toolDo.getDynamicObject("tool");
                        if (referToolDo == null) {
                            continue;
                        }
                        toolIdList.add((Long) referToolDo.getPkValue());
                    }

                    Long[] toolIdArr = toolIdList.stream().toArray(Long[]::new);
                    // Batch-loads complete gai_tool records, so fields such as config_tag are
                    // available; the type comes from a blank gai_tool object.
                    DynamicObject[] toolDoArr = BusinessDataServiceHelper.
                            load(toolIdArr, BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_TOOL.getId()).getDynamicObjectType());
                    if (toolDoArr != null && toolDoArr.length > 0) {
                        // The outer loop runs over the sorted entry rows, not over toolDoArr, so
                        // the result follows seq order whatever order the batch load returns. An
                        // entry that references the same tool twice adds that tool twice.
                        for (DynamicObject toolDs : toolDoc){
                            if (toolDs.getDynamicObject("tool") == null) {
                                continue;
                            }
                            for (DynamicObject toolDo: toolDoArr) {
                                // Entry rows and loaded tool records are matched by comparing
                                // primary keys, which costs one inner pass per entry.
                                if (toolDs.getDynamicObject("tool").getPkValue().equals(toolDo.getPkValue())){
                                    Tool tool = new Tool();
                                    tool.setId((Long) toolDo.getPkValue());
                                    tool.setName(toolDo.getString("name"));
                                    tool.setDescription(toolDo.getString("description"));
                                    tool.setNumber(toolDo.getString("number"));
                                    
                                    String toolType = toolDo.getString("tool_type");
                                    tool.setType(toolType);
                                    // The selected flag comes from the agent's own entry row, not
                                    // from the shared tool record, so it is specific to this
                                    // agent.
                                    tool.setSelected(toolDs.getString("selected_tag"));
                                    String configTag = toolDo.getString("config_tag");
                                    // 第三方api，取swaggerSchema
                                    if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(toolType,
                                            ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
                                        // For third-party OpenAPI tools, only the llmSchema string
                                        // from config_tag is kept, re-wrapped as {"swaggerSchema":
                                        // <parsed schema>}; an empty config_tag leaves configTag
                                        // unset.
                                        if (org.apache.commons.lang3.StringUtils.isNotEmpty(configTag)) {
                                            JSONObject configTagJo = JSONObject.parseObject(configTag);
                                            String swaggerSchema = configTagJo.getString("llmSchema");
                                            JSONObject swaggerSchemaJo = new JSONObject();
                                            // An empty llmSchema yields an empty swaggerSchema
                                            // object rather than a missing key.
                                            if (org.apache.commons.lang3.StringUtils.isNotEmpty(swaggerSchema)) {
                                                swaggerSchemaJo = JSONObject.parseObject(swaggerSchema);
                                            }

                                            JSONObject configJo = new JSONObject();
                                            configJo.put("swaggerSchema", swaggerSchemaJo);

                                            tool.setConfigTag(configJo);
                                        }
                                    }
                                    else if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(toolType,
                                            ToolConstant.ToolType.RESTFUL_API.getType())) {
                                        // RESTful API, MCP and internal MCP tools all pass the
                                        // whole parsed config_tag through unchanged.
                                        if (org.apache.commons.lang3.StringUtils.isNotEmpty(configTag)) {
                                            JSONObject configTagJo = JSONObject.parseObject(configTag);

                                            tool.setConfigTag(configTagJo);
                                        }
                                    }
                                    else if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(toolType,
                                            ToolConstant.ToolType.MCP_TOOL.getType())) {
                                        if (org.apache.commons.lang3.StringUtils.isNotEmpty(configTag)) {
                                            JSONObject configTagJo = JSONObject.parseObject(configTag);

                                            tool.setConfigTag(configTagJo);
                                        }
                                    }
                                    else if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(toolType,
                                            ToolConstant.ToolType.INTERNAL_MCP.getType())) {
                                        if (org.apache.commons.lang3.StringUtils.isNotEmpty(configTag)) {
                                            JSONObject configTagJo = JSONObject.parseObject(configTag);

                                            tool.setConfigTag(configTagJo);
                                        }
                                    }
                                    else if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(toolType,
                                            ToolConstant.ToolType.COSMIC_ACTION.getType())) {
                                        if (org.apache.commons.lang3.StringUtils.isNotEmpty(configTag)) {
                                            // For platform action tools, only inputParams,
                                            // outputParams, action, appId and serviceName are
                                            // copied into a new object; any other keys in
                                            // config_tag are dropped. Tool types matched by none
                                            // of these branches keep configTag unset.
                                            JSONObject actionConfig = JSONObject.parseObject(configTag);
                                            JSONObject configJo = new JSONObject();
                                            JSONArray inputs = actionConfig.getJSONArray("inputParams");
                                            JSONArray outputs = actionConfig.getJSONArray("outputParams");

                                            configJo.put("inputParams", inputs);
                                            configJo.put("outputParams", outputs);
                                            configJo.put("action", actionConfig.getString("action"));
                                            configJo.put("appId", actionConfig.getString("appId"));
                                            configJo.put("serviceName",actionConfig.getString("serviceName"));

                                            tool.setConfigTag(configJo);
                                        }
                                    }

                                    toolList.add(tool);
                                }
                            }


                        }
                    }

                    for (int i = 0; i < toolIdArr.length; i++) {
                        for (int j = 0; j < toolLists.size(); j++) {
                            Tool tool = toolLists.get(j);
                            if (toolIdArr[i].longValue() == tool.getId()) {
                                toolList.add(tool);
                            }
                        }

                    }
                }

                // 查询提示词信息
                if (promptDoc != null && !promptDoc.isEmpty()) {
                    promptList = new ArrayList<>(promptDoc.size());
                    List<Long> promptIdList = new ArrayList<>(promptDoc.size());
                    // Prompt rows with no referenced prompt are skipped before the batch load of
                    // full gai_prompt records.
                    for (DynamicObject promptDo : promptDoc) {
                        DynamicObject referPromptlDo = promptDo.getDynamicObject("prompt");
                        if (referPromptlDo == null) {
                            continue;
                        }
                        promptIdList.add((Long) referPromptlDo.getPkValue());
                    }

                    Long[] promptIdArr = promptIdList.stream().toArray(Long[]::new);
                    DynamicObject[] promptDoArr = BusinessDataServiceHelper.
                            load(promptIdArr, BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_PROMPT.getId()).getDynamicObjectType());
                    if (promptDoArr != null && promptDoArr.length > 0) {
                        // Unlike tools, prompts are added in the order the batch load returns
                        // them, with no seq sort.
                        for (DynamicObject promptDo : promptDoArr) {
                            Prompt prompt = new Prompt();
                            prompt.setId((Long) promptDo.getPkValue());
                            prompt.setName(promptDo.getString("name"));
                            prompt.setDescription(promptDo.getString("desc"));
                            prompt.setNumber(promptDo.getString("number"));
                            DynamicObjectCollection varConfigDoc = promptDo.getDynamicObjectCollection("var_configs");
                            // Each var_configs row becomes a VarParam from its var, var_name and
                            // var_type fields. A null collection leaves varParams unset, while an
                            // empty one gives an empty list.
                            if (varConfigDoc != null) {
                                List<VarParam> varParams = new ArrayList<>(varConfigDoc.size());
                                VarParam varParam;
                                for (DynamicObject varParamDo : varConfigDoc) {
                                    varParam = new VarParam();
                                    varParam.setKey(varParamDo.getString("var"));
                                    varParam.setName(varParamDo.getString("var_name"));
                                    varParam.setType(varParamDo.getString("var_type"));
                                    varParams.add(varParam);
                                }

                                prompt.setVarParams(varParams);
                            }
                            promptList.add(prompt);
                        }
                    }
                }

                if (processDoc != null && !processDoc.isEmpty()) {
                    processList = new ArrayList<>(processDoc.size());
                    for (DynamicObject processDo : processDoc) {
                        // Process details are read straight from the referenced record on the
                        // entry row, without a separate load.
                        DynamicObject referProcesslDo = processDo.getDynamicObject("process");
                        if (referProcesslDo == null) {
                            continue;
                        }
                        kd.ai.gai.core.domain.dto.agent.Process process = new kd.ai.gai.core.domain.dto.agent.Process();
                        process.setId((Long) referProcesslDo.getPkValue());
                        process.setName(referProcesslDo.getString("name"));
                        process.setNumber(referProcesslDo.getString("number"));
                        // Description comes from the process's servicedesc field and the flow
                        // definition from its flow field.
                        process.setDescription(referProcesslDo.getString("servicedesc"));

                        process.setFflow(referProcesslDo.getString("flow"));

                        processList.add(process);
                    }
                }

            }

            // All lists are set even when null, so detail lists are null on the Agent whenever
            // needDetail was false.
            agent.setQuestionList(questionList);
            agent.setRepoList(repoList);
            agent.setToolList(toolList);
            agent.setPromptList(promptList);
            agent.setProcessList(processList);
            agent.setOpenApiList(openApiList);
        }

        return agent;
    }

    /**
     *
     * @param agentIdList 智能助手 ID 列表
     */
    public static Map<String, AgentSample> getAgentMap(List<Long> agentIdList) {
        // Duplicate ids are removed first; the map is keyed by id, so repeated ids would add
        // nothing.
        if(CollectionUtils.isNotEmpty(agentIdList)){
            agentIdList = agentIdList.stream().distinct().collect(Collectors.toList());
        }
        Map<String, AgentSample> map = new HashMap<>(10);
        // Loads only the listed fields and does not check the enable flag, so disabled agents are
        // included.
        DynamicObject[] doArr = BusinessDataServiceHelper.load(
                GaiFormIdEnum.GAI_AGENT.getId(),
                "id,name,number,description,picture,bgcolor,prologue,type,modifytime",
                new QFilter("id", "in", agentIdList).toArray()
        );
        if (doArr != null && doArr.length > 0) {
            List<AgentSample> agentSampleList = new ArrayList<>(doArr.length);
            for (DynamicObject agentDo : doArr) {
                AgentSample agentSample = new AgentSample();
                // ID 以字符串形式返回
                agentSample.setAssistantId(StrUtils.longAsString((Long) agentDo.getPkValue()));
                agentSample.setNumber(agentDo.getString("number"));
                agentSample.setName(agentDo.getString("name"));
                agentSample.setDescription(agentDo.getString("description"));
                agentSample.setPrologue(agentDo.getString("prologue"));
                agentSample.setType(agentDo.getString("type"));
                // The modify time is taken as the raw field string, not through the date-time
                // formatter that trans2AgentSample uses.
                agentSample.setModifyTime(agentDo.getString("modifytime"));

                String picture = agentDo.getString("picture");

                picture = assemblyPictureWebUrl(picture);
                agentSample.setPicture(picture);
                agentSampleList.add(agentSample);
            }

            // Keys are the string form of the primary key; since the loaded keys are distinct,
            // toMap finds no duplicate keys here.
            map = agentSampleList.stream().collect(Collectors.toMap(AgentSample::getAssistantId, obj -> obj));
        }

        return map;
    }

    @Nullable
    public static String assemblyPictureWebUrl(String picture) {
        // The built-in default avatar path gets the domain context URL as prefix; other values not
        // starting with "http" are turned into full image URLs by UrlService; values already
        // starting with "http" stay as they are.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(picture)) { // 预置头像
            if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(picture, "/kingdee/gai/images/pc/agent/avatar/common_agent.png")) {
                picture = PictureAvatarService.getDomainContextUrl() + "/kingdee/gai/images/pc/agent/avatar/common_agent.png";
            }
            else if (!picture.startsWith("http")) {
                picture = UrlService.getImageFullUrl(picture);
            }
        }

        // Checking for "kdcdc" keeps the account parameter from being appended twice when a URL
        // already carries it. For example "a/b.png" becomes its full URL followed by "?kdcdc=" and
        // the current account id.
        if (picture != null && !picture.contains("kdcdc")) {
            RequestContext rc = RequestContext.get();
            // 图片地址追加 kdcdc 参数（当前账套ID）
            picture = String.format("%s%s%s", picture, "?kdcdc=", rc.getAccountId());
        }
        // Returns null only when the input was null; any non-null input leaves with the account
        // parameter.
        return picture;
    }

    /**
     *
     * @param agentIdList 智能助手 ID 列表
     * @param appNumber 应用编码
     * @param forceShowAllAgent 是否不按应用过滤
     * @param checkBlg 是否按许可筛选
     * @return
     */

    public static List<AgentSample> getAgentListByIdList(List<Long> agentIdList, String appNumber, boolean forceShowAllAgent, boolean checkBlg) {

        // With checkBlg true, the id list is first reduced to the ids the license helper reports
        // as usable for the agent form, before any record is loaded.
        if (checkBlg) {
            Set<Long> hasLicenceAgentIdList = GPTLicenseHelper.getUseBizIds(GaiFormIdEnum.GAI_AGENT.getId(), new HashSet<>(agentIdList));
            agentIdList = new ArrayList<>(hasLicenceAgentIdList); // 筛选具备licence条件的agent
        }

        // An empty id list, or one emptied by the license check, skips the query and returns an
        // empty list.
        List<AgentSample> agentSampleList = Lists.newArrayListWithExpectedSize(agentIdList.size());
        if(CollectionUtils.isNotEmpty(agentIdList)){
            String selectFields = "id,name,number,description,picture,bgcolor," +
                    "prologue,type,modifytime,gai_agent_start.id,gai_agent_start.question";
            // Only enabled agents among the given ids are loaded, together with their
            // start-question rows, which trans2AgentSample needs.
            QFilter filter = new QFilter("enable", "=", EnableEnum.YES.getKeyStr())
                .and("id", "in", agentIdList);
            if (!forceShowAllAgent) {
                // 指定了应用（非 main）时，显示该应用私有的和未指定应用的智能助手；否则只显示未指定应用的智能助手
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(appNumber) &&
                        !org.apache.commons.lang3.StringUtils.equalsIgnoreCase(appNumber, "main")) {
                    // If the app number is not found in the metadata cache, the filter falls back
                    // to agents bound to no app, the same as the "main" case.
                    AppInfo appInfo = AppMetadataCache.getAppInfoByNumber(appNumber);
                    if (appInfo != null) {
                        String id = appInfo.getId();
                        QFilter appFilter = new QFilter("app.fbasedataid", "=", id)
                            .or("app.fbasedataid", "is null", null);
                        filter.and(appFilter);
                    } else {
                        QFilter appFilter = new QFilter("app.fbasedataid", "is null", null);
                        filter.and(appFilter);
                    }
                } else {
                    QFilter appFilter = new QFilter("app.fbasedataid", "is null", null);
                    filter.and(appFilter);
                }
            }
            // Reads through the cache; results come in the iteration order of the returned map,
            // not the order of agentIdList.
            Map<Object, DynamicObject> agentDoArr = BusinessDataServiceHelper.loadFromCache(
                    GaiFormIdEnum.GAI_AGENT.getId(),
                    selectFields,
                    filter.toArray()
            );
            if (agentDoArr != null && agentDoArr.size() > 0) {

                for (DynamicObject agentDo : agentDoArr.values()) {
                    AgentSample agentSample = trans2AgentSample(agentDo);

                    agentSampleList.add(agentSample);
                }
            }
        }

        return agentSampleList;
    }

    public static List<AgentSample> getAgentListByIdList(List<Long> agentIdList, boolean checkBlg) {
        // Unlike the four-argument overload, this version applies no app filter and checks
        // licenses after loading rather than before.
        List<AgentSample> agentSampleList = Lists.newArrayListWithExpectedSize(agentIdList.size());
        if (CollectionUtils.isNotEmpty(agentIdList)) {
            String selectFields = "id,name,number,description,picture,bgcolor," +
                    "prologue,type,modifytime,gai_agent_start.id,gai_agent_start.question";
            QFilter filter = new QFilter("enable", "=", EnableEnum.YES.getKeyStr())
                    .and("id", "in", agentIdList);
            Map<Object, DynamicObject> agentDoArr = BusinessDataServiceHelper.loadFromCache(
                    GaiFormIdEnum.GAI_AGENT.getId(),
                    selectFields,
                    filter.toArray()
            );
            if (agentDoArr != null && agentDoArr.size() > 0) {

                for (DynamicObject agentDo : agentDoArr.values()) {
                    AgentSample agentSample = trans2AgentSample(agentDo);

                    agentSampleList.add(agentSample);
                }
            }

            // Filtering happens on converted samples, so agents without a license are loaded and
            // converted, then dropped.
            if (checkBlg) {
                agentSampleList = getAgentListByCheckLic(agentSampleList);
            }
        }

        return agentSampleList;
    }

    /**
     * 校验ids有权限的agentlist
     * @param agentList
     * @return
     */
    private static List<AgentSample> getAgentListByCheckLic(List<AgentSample> agentList) {
        // The string agent id set by trans2AgentSample is parsed back to Long to query the license
        // helper.
        Set<Long> agentIdList = agentList.stream().map(agent -> Long.valueOf(agent.getAgentId())).collect(Collectors.toSet());
        Set<Long> hasBlgAgentIdList = GPTLicenseHelper.getUseBizIds(GaiFormIdEnum.GAI_AGENT.getId(), agentIdList);
        log.info("usedAgentIdList: {}", hasBlgAgentIdList.toString());
        // Keeps the input order and drops any agent whose id the helper did not report as usable.
        return agentList.stream().filter(agent -> hasBlgAgentIdList.contains(Long.valueOf(agent.getAgentId()))).collect(Collectors.toList());
    }

    /**
     * 获取智能助手示例 信息分页查询，示例，只包含基本信息，不包含资源库信息、工具、提示词等信息
     *
     * @param pageQuery {
     *                  searchKey：模糊关键字，搜索智能助手的名称，留空则返回全部
     *                  pageSize：每页笔数，为空则不分页
     *                  lasId：上一页最后一个智能助手id
     *                  idList：限定的智能助手id列表
     *                  }
     * @return PageResult<AgentSample>
     */
    public static PageResult<AgentSample> getAgentSamplePage(PageQuery pageQuery) {
        String searchKey = pageQuery.getSearchKey();
        // A null page size becomes -1, which means no limit: the whole filtered set is returned
        // and hasMore stays at its default.
        int pageSize = pageQuery.getPageSize() != null ? pageQuery.getPageSize() : -1;
        Long lastAssistantId = pageQuery.getLasId();
        List<Long> idList = pageQuery.getIdList();

        // 入参处理
        PageResult<AgentSample> pageResult = new PageResult<>();
        QFilter qFilter = new QFilter("enable", "=", EnableEnum.YES.getKeyStr());
        // An empty or null idList adds no id restriction, so every enabled agent is a candidate.
        if (CollectionUtils.isNotEmpty(idList)) {
            qFilter.and("id", "in", idList);
        }

        if (org.apache.commons.lang3.StringUtils.isNotEmpty(searchKey)) {
            // The search key matches anywhere in the name through wildcards on both sides.
            qFilter.and("name", "like", "%" + searchKey + "%");
        }
        // Keyset paging: the next page is whatever sorts after the last agent of the previous
        // page, found by that agent's modifytime and id. It relies on the "modifytime desc, id desc"
        // order of the load below.
        if (lastAssistantId != null && lastAssistantId > 0) {
            // If the last-seen agent no longer exists, no keyset condition is added and the query
            // starts again from the first page.
            DynamicObject lastDo = BusinessDataServiceHelper.loadSingle(lastAssistantId, GaiFormIdEnum.GAI_AGENT.getId());
            if (lastDo != null) {
                Date lastTime = lastDo.getDate("modifytime");
                qFilter.and(new QFilter("modifytime", "<", lastTime)
                        .or(new QFilter("modifytime", "=", lastTime).and("id", "<", lastAssistantId)));
            }
        }

        // One extra row is requested to detect another page: with pageSize 10, 11 rows are loaded,
        // and getting all 11 means more data exists.
        int loadPageSize = pageSize == -1 ? pageSize : pageSize + 1;
        List<AgentSample> agentSampleList = new ArrayList<>();
        // The "modifytime desc, id desc" order must match the keyset condition above, or pages
        // would skip or repeat agents.
        DynamicObject[] agentDoArr = BusinessDataServiceHelper.load(
                GaiFormIdEnum.GAI_AGENT.getId(),
                "id,name,number,description,picture,bgcolor,prologue,type,modifytime,gai_agent_start.id,gai_agent_start.question",
                qFilter.toArray(),
                String.format("%s desc, id desc", "modifytime"),
                loadPageSize
        );

        if (agentDoArr != null && agentDoArr.length > 0) {

            for (DynamicObject agentDo : agentDoArr) {

                // 查看下是否是预置的，如果是则改为存到图片服务器上
                checkPictureIfPreset(agentDo);

                AgentSample agentSample = trans2AgentSample(agentDo);

                agentSampleList.add(agentSample);
            }

            // With 11 rows back for pageSize 10, hasMore is set and the extra 11th row is cut off,
            // so the page holds exactly 10.
            if (pageSize != -1 && agentSampleList.size() > pageSize) {
                pageResult.setHasMore(true);
                agentSampleList = agentSampleList.subList(0, agentSampleList.size() - 1);
            }

            pageResult.setList(agentSampleList);
        }

        return pageResult;
    }

    /**
     * 获取智能助手示例 信息分页查询，详情，包含资源库信息、工具、提示词等信息
     *
     * @param pageQuery {
     *                  searchKey：模糊关键字，搜索智能助手的名称，留空则返回全部
     *                  pageSize：每页笔数，为空则不分页
     *                  lasId：上一页最后一个智能助手id
     *                  idList：限定的智能助手id列表
     *                  }
     * @return PageResult<Agent>
     */
    public static PageResult<Agent> getAgentPage(PageQuery pageQuery) {
        PageResult<Agent> pageResult = new PageResult<>();
        // Paging, filtering and hasMore come entirely from getAgentSamplePage; this method only
        // swaps each sample for a full Agent.
        PageResult<AgentSample> agentPageResult = getAgentSamplePage(pageQuery);
        pageResult.setHasMore(agentPageResult.getHasMore());
        List<AgentSample> agentSampleList = agentPageResult.getList();
        List<Agent> agentList = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(agentSampleList)) {
            // The sample's string agent id is parsed back to Long so the full records, with all
            // entry collections, can be batch-loaded by primary key.
            List<Long> idList = agentSampleList.stream().map(o -> Long.parseLong(o.getAgentId())).collect(Collectors.toList());
            DynamicObject[] agentDoArr = BusinessDataServiceHelper.load(idList.toArray(),
                    BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_AGENT.getId()).getDynamicObjectType());
            if (agentDoArr != null && agentDoArr.length > 0) {
                // The service config is fetched once and shared by every conversion on this page.
                AiccAgentConfig aiccAgentConfig = AgentServiceService.getAgentService("gai_agent");
                for (DynamicObject agentDo : agentDoArr) {
                    Agent agent = trans2Agent(agentDo, true, aiccAgentConfig);

                    agentList.add(agent);
                }
            }
        }
        pageResult.setList(agentList);

        return pageResult;
    }

    public static void checkPictureIfPreset(DynamicObject agentDo) {
        // The full record is reloaded by primary key, so the save below writes the complete
        // record, not the narrow field set of the page query.
        agentDo = BusinessDataServiceHelper.loadSingle(agentDo.getPkValue(), GaiFormIdEnum.GAI_AGENT.getId());
        String picture = agentDo.getString("picture");
        // Only pictures whose path starts with this prefix, in any case, count as presets; full
        // URLs and other paths are left alone.
        String picturePrefix = "/kingdee/"; // 预置的path开头都是/kingdee开头的
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(picture)
                && org.apache.commons.lang3.StringUtils.startsWithIgnoreCase(picture, picturePrefix)) {
            // The preset image is uploaded and the returned value replaces the stored path, so the
            // record is rewritten at most once: afterwards the path no longer starts with the
            // prefix.
            picture = PictureAvatarService.uploadPresetPicture2ImageServer(picture);
            agentDo.set("picture", picture);
            SaveServiceHelper.save(new DynamicObject[]{agentDo});
        }
    }

    public static AgentSample trans2AgentSample(DynamicObject agentDo) {
        AgentSample agentSample = null;

        // A null record gives a null sample; the string id is stored as both agent id and
        // assistant id.
        if (agentDo != null) {
            agentSample = new AgentSample();
            // ID 以字符串形式返回
            String id = StrUtils.longAsString((Long) agentDo.getPkValue());
            agentSample.setAgentId(id);
            agentSample.setAssistantId(id);
            agentSample.setNumber(agentDo.getString("number"));
            agentSample.setName(agentDo.getString("name"));
            agentSample.setDescription(agentDo.getString("description"));
            agentSample.setPrologue(agentDo.getString("prologue"));
            agentSample.setType(agentDo.getString("type"));

            String picture = agentDo.getString("picture");
            // A null picture gets the default avatar from PictureAvatarService, asked with a null
            // agent name; any non-null value, even empty, goes through assemblyPictureWebUrl.
            if (picture != null) {
                picture = assemblyPictureWebUrl(picture);
                agentSample.setPicture(picture);
            } else {
                agentSample.setPicture(PictureAvatarService.getPictureByAgentName(null));
            }

            // The background color is passed through as stored, with no default, unlike
            // trans2Agent.
            agentSample.setBgColor(agentDo.getString("bgcolor"));
            Date modifyTimeDate = agentDo.getDate("modifytime");
            if (modifyTimeDate != null) {
                agentSample.setModifyTime(KDDateFormatUtils.getDateTimeFormat().format(modifyTimeDate));
            }

            DynamicObjectCollection questionDoc = agentDo.getDynamicObjectCollection("gai_agent_start");
            List<Question> questionList = null;

            // Start questions are converted as in trans2Agent: rows with a null question are
            // skipped and ids become strings.
            if (questionDoc != null && !questionDoc.isEmpty()) {
                questionList = new ArrayList<>();
                for (DynamicObject questionDo : questionDoc) {
                    if (questionDo.get("question") == null) {
                        continue;
                    }
                    ILocaleString questionLocaleString = questionDo.getLocaleString("question");
                    Question question = new Question();
                    question.setId(StrUtils.longAsString((Long) questionDo.getPkValue()));
                    question.setValue(questionLocaleString.getLocaleValue());

                    questionList.add(question);
                }
            }

            agentSample.setQuestionList(questionList);
        }

        return agentSample;
    }


    public static String getAgentName(String skillType, long skillId) {
        // Skill type matching against PROCESS ignores case; any other value, null included, reads
        // the name from the agent form.
        if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(skillType, Skill.Type.PROCESS.name())) {
            DynamicObject processDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_PROCESS.getId(),
                    "id,name",
                    new QFilter("id", "=", skillId).toArray());
            ILocaleString name = processDo.getLocaleString("name");
            return name.getLocaleValue();
        } else {
            // Both branches load only id and name and return the name in the current locale.
            DynamicObject agentDo = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_AGENT.getId(),
                    "id,name",
                    new QFilter("id", "=", skillId).toArray());
            ILocaleString name = agentDo.getLocaleString("name");

            return name.getLocaleValue();
        }
    }


}
