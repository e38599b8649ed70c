package kd.ai.gai.core.engine.agent.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.MediaType;
import kd.ai.gai.core.agent.tool.openapi.v3.models.OpenAPI;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Parameter;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Path;
import kd.ai.gai.core.agent.tool.openapi.v3.models.RequestBody;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Schema;
import kd.ai.gai.core.agent.tool.util.CosmicOpenAPIUtils;
import kd.ai.gai.core.agent.tool.util.OpenAPIProtocolUtils;
import kd.ai.gai.core.agent.tool.util.OpenAPIUtils;
import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.CosmicAction;
import kd.ai.gai.core.domain.dto.agent.CosmicOpenAPI;
import kd.ai.gai.core.domain.dto.agent.CosmicOpenAPIInfo;
import kd.ai.gai.core.domain.dto.agent.CosmicOpenAPIParam;
import kd.ai.gai.core.domain.dto.agent.GptPrompt;
import kd.ai.gai.core.domain.dto.agent.MCPTool;
import kd.ai.gai.core.domain.dto.agent.OpenApi;
import kd.ai.gai.core.domain.dto.agent.Prompt;
import kd.ai.gai.core.domain.dto.agent.Repo;
import kd.ai.gai.core.domain.dto.agent.RestfulAPI;
import kd.ai.gai.core.domain.dto.agent.RunStep;
import kd.ai.gai.core.domain.dto.agent.RunStepMessage;
import kd.ai.gai.core.domain.dto.agent.ThirdOpenAPI;
import kd.ai.gai.core.domain.dto.agent.Tool;
import kd.ai.gai.core.domain.dto.agent.VarParam;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.agent.plan.AgentCommonService;
import kd.ai.gai.core.engine.agent.result.AgentAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.agent.AgentSkillTypeEnum;
import kd.ai.gai.core.enuz.agent.RunStepStatusEnum;
import kd.ai.gai.core.helper.ProcessHelper;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.CosmicActionService;
import kd.ai.gai.core.service.agent.CosmicOpenAPIService;
import kd.ai.gai.core.service.agent.GPTPromptService;
import kd.ai.gai.core.service.agent.MCPService;
import kd.ai.gai.core.service.agent.OpenAPIService;
import kd.ai.gai.core.service.agent.RestfulAPIService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.service.KDDateFormatUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Every method of the outer class is static; the nested strategy, executor and handler classes
 * carry no fields, so the only state shared across calls is the per-session EngineCache and the
 * two static registries.
 */
public class ToolServiceFunctionCall {

    // 分割标签
    public static final String SPLITTAG = "&";

    // 随机名称
    public static final String CHARACTERS = "characters";

    /**
     * The logger is obtained for ToolService.class, so entries written from this class appear
     * under that class's logger name.
     */
    private final static Log logger = LogFactory.getLog(ToolService.class);

    /**
     * Registry from skill type id to the strategy that executes that skill. It is filled once in
     * the static initializer when the class loads; functionCall looks up the type id it finds in
     * the "tool_" cache entry.
     */
    public static class FunctionStrategyFactory{
        /**
         * A LinkedHashMap keeps registration order, so getAllStrategies returns TOOL, PROMPT, RAG,
         * PROCESS, OPENAPI in that order unless register is called later.
         */
        private static final Map<String, FunctionStrategy> strategies = new LinkedHashMap<>();

        static {
            // The TOOL entry is a lambda that forwards to toolFunction; it behaves the same as the
            // method references used for the other skill types.
            register(AgentSkillTypeEnum.TOOL.getId(), (chatSessionId, agent, action, runStep) ->{
                return toolFunction(chatSessionId, agent, action, runStep);
            });
            register(AgentSkillTypeEnum.PROMPT.getId(), ToolServiceFunctionCall::promptFunction);
            register(AgentSkillTypeEnum.RAG.getId(), ToolServiceFunctionCall::ragFunction);
            register(AgentSkillTypeEnum.PROCESS.getId(), ToolServiceFunctionCall::processFunction);
            register(AgentSkillTypeEnum.OPENAPI.getId(), ToolServiceFunctionCall::openApiFunction);
        }

        /**
         * Map.put replaces an existing strategy for the same type, so a later register call
         * overrides the built-in one for that type.
         */
        public static void register(String type, FunctionStrategy strategy) {
            strategies.put(type, strategy);
        }

        /**
         * Returns a new list, so callers can reorder or clear it without touching the registry
         * itself.
         */
        public static List<FunctionStrategy> getAllStrategies(){
            return new ArrayList<>(strategies.values());
        }

        /**
         * Returns null for a type that was never registered; functionCall then calls execute on
         * null, and the resulting exception is caught there and turned into a null result.
         */
        public static FunctionStrategy getStrategy(String type){
            return strategies.get(type);
        }
    }

    /**
     * Shared signature of the skill executors. Each built-in strategy returns null when no
     * configured item matches the name the model chose, and otherwise the backend's result wrapped
     * in a BaseResult.
     */
    public interface FunctionStrategy {
        /**
         * 策略函数
         * @param chatSessionId 会话Id
         * @param agent
         * @param action llm 返回的action
         * @param runStep 运行的步骤
         * @return
         */
        BaseResult execute(String chatSessionId, Agent agent, AgentAction action, RunStep runStep);
    }

    /**
     * 提示词指令执行
     * @param chatSessionId 会话Id
     * @param agent
     * @param action function call action
     * @param runStep
     * @return
     */
    public static BaseResult promptFunction (String chatSessionId, Agent agent, AgentAction action, RunStep runStep){
        List<Prompt> promptList = agent.getPromptList();
        // action.getName() is the function name the model emitted; createFunctionArray cached it
        // as the key of a "name&id" composite, e.g. "Translate&88". functionCall only reaches this
        // point after finding the "name_" and "tool_" entries written in the same step.
        String actionName = (String) EngineCache.getAppCache(chatSessionId).get(action.getName(), String.class);
        logger.info("actionName: {}", actionName);
        if(promptList != null){
            for (Prompt prompt : promptList) {
                // Index 1 requires the composite to contain "&"; for "Translate&88" this yields
                // number "88" and name "Translate". Both halves are trimmed before comparison.
                String promptNumber = actionName.split(SPLITTAG)[1].trim();
                String promptName = actionName.split(SPLITTAG)[0].trim();
                // The run step's type is overwritten for every prompt visited, so after a match it
                // holds the matched prompt's name, and when nothing matches it is left with the
                // last prompt's name.
                runStep.setType(prompt.getName());
                // 匹配到提示词执行
                if((StrUtils.isLong(promptNumber) && prompt.getId() == Long.parseLong(promptNumber))
                        || promptName.equalsIgnoreCase(prompt.getNumber())){
                    // Reached when the number half parses as a long equal to the prompt id, or the
                    // name half equals the prompt's number ignoring case. The composite is built
                    // from the prompt's name and id, so the id comparison is the one that normally
                    // matches.
                    GptPrompt gptPrompt = new GptPrompt();
                    gptPrompt.setPromptId(prompt.getId());
                    Map<String, Object> param = action.getInputs();
                    // With no inputs at all, neither input nor varParams is set on the request and
                    // the prompt runs with its defaults.
                    if(param.size() >0){
                        String input = "";
                        // The "input" argument, which promtToFunction always declares, becomes the
                        // prompt's main input; a missing key yields "". A non-string value makes
                        // the cast throw ClassCastException.
                        if(param.get("input") == null){
                            input = "";
                        }else {
                            input = (String) param.get("input");
                        }
                        gptPrompt.setInput(input);
                        Map<String, String> varParam = new HashMap<>();
                        // Every remaining argument is passed as a prompt variable, stringified
                        // with String.valueOf: a number 3 becomes "3" and a null value becomes
                        // "null".
                        param.forEach((key, value) -> {
                            if(!key.equals("input")){
                                varParam.put(key, String.valueOf(value));
                            }
                        });
                        gptPrompt.setVarParams(varParam);
                    }
                    // Returns on the first matching prompt, so later prompts with the same id are
                    // never reached.
                    BaseResult gr = GPTPromptService.syncCall(gptPrompt, chatSessionId);
                    return gr;
                }
            }
        }
        // Null means no prompt list, or no prompt matched the cached composite.
        return null;
    }

    /**
     * 流程处理
     * @param chatSessionId 会话Id
     * @param agent
     * @param action
     * @param runStep
     * @return
     */
    public static BaseResult processFunction(String chatSessionId, Agent agent, AgentAction action, RunStep runStep){
        List<kd.ai.gai.core.domain.dto.agent.Process> processList = agent.getProcessList();

        String actionName = (String) EngineCache.getAppCache(chatSessionId).get(action.getName(), String.class);
        logger.info("actionName:{}", actionName);
        if(Objects.nonNull(processList)){
            for (kd.ai.gai.core.domain.dto.agent.Process process : processList) {
                // Same split as promptFunction: "Approve Order&1001" gives number "1001" and name
                // "Approve Order".
                String processNumber = actionName.split(SPLITTAG)[1].trim();
                String processName = actionName.split(SPLITTAG)[0].trim();
                runStep.setType(process.getName());
                //匹配到流程
                if((StrUtils.isLong(processNumber) && process.getId() == Long.parseLong(processNumber))
                        || processName.equalsIgnoreCase(process.getNumber())){

                    // Flow variables handed to the process; the model's arguments are copied in
                    // first so the system keys written below take precedence.
                    Map<String, String> map = new HashMap<>(16);
                    Map<String, Object> param = action.getInputs();
                    String userInput = "";
                    if(param.size() >0){
                        // processToFunction renames the flow's system.user_input variable to
                        // "input", so this picks up the user's request; if the model omitted it,
                        // userInput is null.
                        userInput = (String) param.get("input");
                    }
                    for (Map.Entry<String, Object> entry : param.entrySet()) {
                        // Values are cast to String, so a numeric or object argument from the
                        // model throws ClassCastException, which functionCall catches and turns
                        // into a null result.
                        map.put(entry.getKey(), (String) entry.getValue());
                    }
                    long st = System.currentTimeMillis();
                    // These three keys are written after the model's arguments, so an argument
                    // with the same name is overwritten; they tell the flow its session, the run
                    // step id, and that it runs as an agent tool.
                    map.put("chatSessionId", chatSessionId);
                    map.put("system.runStepId", String.valueOf(runStep.getRunStepId()));
                    map.put("asTool", String.valueOf(true));
                    Context context = FlowCacheData.getContext(chatSessionId);
                    // An in-progress run-step message is pushed to the session's client before the
                    // synchronous process call, so the UI can show the step while it runs.
                    RunStepMessage runStepMessage = createRunStepMessage(runStep, chatSessionId, runStep.getType());
                    PushMsgService.pushResult(context, ResultActionType.runStepChat.name(), runStepMessage);
                    Result result = ProcessHelper.agentCallProcess(process.getId(), userInput, map);
                    long et = System.currentTimeMillis();
                    logger.info("ProcessSyncCall end: {}, cost:{} ms, result:{}", KDDateFormatUtils.getDateTimeFormat().format(new Date(et)), (et-st),JSONObject.toJSONString(result));
                    // Three outcomes: OK keeps the data with the OK code and message; the
                    // "cancell" code keeps the data and marks the result with that code; any other
                    // code returns errCode "-1" with null data, leaving the details only in the
                    // log line above.
                    if(result.getErrorCode().equals(Errors.OK)){
                        BaseResult br = new BaseResult(result.getData());
                        br.setErrCode(result.getErrorCode().getCode());
                        br.setErrMsg(result.getErrorCode().getMessage());
                        return br;
                    }else if (result.getErrorCode().getCode().equals("cancell")){
                        BaseResult br = new BaseResult(result.getData());
                        br.setErrCode("cancell");
                        br.setErrMsg(result.getErrorCode().getMessage());
                        return br;
                    }else{
                        logger.error("processFunction error");
                        BaseResult br = new BaseResult();
                        br.setErrCode("-1");
                        br.setData(null);
                        return br;
                    }

                }
            }
        }

        // Null means no process list or no process matched the composite.
        return null;
    }

    /**
     * Builds a non-streaming run-step message in the IN_PROGRESS state; both the run id and the
     * task id are set from runStep.getRunId(), so the two fields carry the same value.
     */
    private static RunStepMessage createRunStepMessage(RunStep runStep, String chatSessionId, String stepType) {
        RunStepMessage runStepMessage = new RunStepMessage();
        runStepMessage.setId(chatSessionId);
        runStepMessage.setStepTypeName(stepType);
        runStepMessage.setRunId(StrUtils.longAsString(runStep.getRunId()));
        runStepMessage.setRunStepId(StrUtils.longAsString(runStep.getRunStepId()));
        runStepMessage.setTaskId(StrUtils.longAsString(runStep.getRunId()));
        runStepMessage.setType(ChatMessageTypeEnum.RUNSTEP.getId());
        runStepMessage.setStream(false);
        runStepMessage.setStepStatus(RunStepStatusEnum.IN_PROGRESS.getId());
        return runStepMessage;
    }



    /**
     * 函数链执行
     * @param chatSessionId
     * @param agent
     * @param action
     * @param runStep
     * @return
     */
    public static BaseResult functionCall(String chatSessionId, Agent agent, AgentAction action, RunStep runStep) {
        // Entry point for a function call chosen by the model: logs the raw action, resolves the
        // cached function name and skill type, and delegates to the strategy registered for that
        // type.
        logger.info("functionCall 【action】:{} 【runStep】:{}", JSONObject.toJSONString(action), JSONObject.toJSONString(runStep));
        //function name
        String functionName = (String) EngineCache.getAppCache(chatSessionId).get(String.format("%s%s", "name_", action.getName()), String.class);
        //tool type
        String toolType = (String) EngineCache.getAppCache(chatSessionId).get(String.format("%s%s", "tool_", action.getName()), String.class);
        // Both entries are written together when functions are registered, so a miss means the
        // model named a function that was never offered. The result carries the OK code and a
        // message telling the model to use only provided tools and continue, so the run goes on
        // instead of failing.
        if(toolType == null || functionName == null){
            BaseResult baseResult = new BaseResult();
            baseResult.setErrCode(Errors.OK.getCode());
            baseResult.setData("请不要随意生成一个，系统未提供的工具，请继续执行上一条指令!");
            return baseResult;
        }
        logger.info("functionCall functionName:{} toolType:{}", functionName, toolType);
        // Records the skill type on the run step before execution, so it is set even if the
        // strategy throws.
        runStep.setAgentSkillType(toolType);
        try {
            // Any exception, including the null strategy for an unregistered type, is logged and
            // converted to null, so callers see the same null for "no match" and "failed".
            return FunctionStrategyFactory.getStrategy(toolType).execute(chatSessionId, agent, action, runStep);
        } catch (Exception e) {
            logger.error("调用工具失败", e);
            return null;
        }
    }

    /**
     * 异常处理
     * @param supplier
     * @return
     */
    private static BaseResult invokeSafely(Supplier<BaseResult> supplier){
        // Runs the supplier and converts any exception into a logged error and a null result, the
        // same convention functionCall uses.
        try {
            return supplier.get();
        } catch (Exception e) {
            logger.error("策略执行异常", e);
            return null;
        }
    }

    /**
     * openApi服务调用
     * @param chatSessionId
     * @param agent
     * @param action
     * @param runStep
     * @return
     */
    public static BaseResult openApiFunction(String chatSessionId, Agent agent, AgentAction action, RunStep runStep){
        List<OpenApi> openApiList = agent.getOpenApiList();
        String actionName = (String) EngineCache.getAppCache(chatSessionId).get(action.getName(), String.class);
        logger.info("actionName:{}", actionName);
        if(Objects.nonNull(openApiList)){
            for (OpenApi openApi : openApiList) {
                // Splits the cached "name&id" composite; openApiToFunction registers each open API
                // under its name and id.
                String openApiNumber = actionName.split(SPLITTAG)[1].trim();
                String openApiName = actionName.split(SPLITTAG)[0].trim();
                runStep.setType(openApi.getName());
                // Matches by id when the number half is numeric, otherwise by the open API's name
                // ignoring case, which is the same field createFunctionArray used to build the
                // function name.
                if((StrUtils.isLong(openApiNumber) && openApi.getId() == Long.parseLong(openApiNumber))
                        || openApiName.equalsIgnoreCase(openApi.getName())){
                    Map<String, Object> param = action.getInputs();
                    // A null input map is replaced with an empty one so the defaults below can be
                    // added.
                    if(param == null){
                        param = new HashMap<>();
                    }
                    // pageSize defaults to 10 only when the model did not supply one; a
                    // model-supplied value is kept.
                    if(!param.containsKey("pageSize")){
                        param.put("pageSize", 10);
                    }
                    // optionvariables is set unconditionally to a fixed immutable map of three
                    // flags, replacing any value the model passed under that key.
                    param.put("optionvariables", ImmutableMap.builder().put("mutex_ignoremodify", "true").put("isStrict", "false").put("ignoreValidation", "true").build());
                    Map<String, String> header = new HashMap<>(0);
                    // The call is made with no extra headers; the id, arguments and empty header
                    // map are the whole request.
                    CosmicOpenAPI api = new CosmicOpenAPI(Long.valueOf(openApi.getId()), param, header);
                    long start = System.currentTimeMillis();
                    OpenApiResult result = CosmicOpenAPIService.getService().call(api);
                    // start and end bracket only the remote call, so the trace saved next records
                    // its duration; the trace also stores the serialized arguments including
                    // pageSize and optionvariables.
                    long end = System.currentTimeMillis();
                    // 保存执行轨迹
                    TraceUtil.saveAgentCallToolLog(chatSessionId,runStep.getRunId(),openApi.getId(),openApi.getName(),JSONObject.toJSONString(param),result.toString(),start,end);
                    // Non-null data is returned as a JSON string and null data as "", with the
                    // error code and message copied from the OpenApiResult.
                    BaseResult br = new BaseResult(result.getData() != null ? JSONObject.toJSONString(result.getData()): "");
                    br.setErrCode(result.getErrorCode());
                    br.setErrMsg(result.getMessage());
                    return br;
                }
            }
        }
        return null;
    }

    /**
     * 知识库检索
     * @param chatSessionId 会话id
     * @param agent 智能体
     * @param action
     * @param runStep 执行步骤
     * @return
     */
    public static BaseResult ragFunction(String chatSessionId, Agent agent, AgentAction action, RunStep runStep){
        List<Repo> repoList = agent.getRepoList();
        String actionName = (String) EngineCache.getAppCache(chatSessionId).get(action.getName(), String.class);
        logger.info("actionName:{}", actionName);
        if(Objects.nonNull(repoList)){
            for (Repo repo : repoList) {
                String ragNumber = actionName.split(SPLITTAG)[1].trim();
                String name = actionName.split(SPLITTAG)[0].trim();
                ragNumber = actionName.split(SPLITTAG)[1].trim();
                name = actionName.split(SPLITTAG)[0].trim();
                // Repos are registered under their number, so the name half here is the repo
                // number, e.g. "KB01&7" gives number "KB01" and id "7".
                runStep.setType(repo.getName());
                logger.info("ragNumber:{},repo.getId:{},name:{},getNumber:{}", ragNumber, repo.getId(), name, repo.getNumber());
                // Matches by id when the id half is numeric, otherwise by the repo number ignoring
                // case, which is the field ragToFunction used as the function name.
                if((StrUtils.isLong(ragNumber) && repo.getId() == Long.parseLong(ragNumber))
                        || name.equalsIgnoreCase(repo.getNumber())){
                    Map<String, Object> params = action.getInputs();
                    AgentCommonService agentCommonService = new AgentCommonService();
                    List<Long> repos = new ArrayList<>(2);
                    // The repo id for retrieval comes from the parsed id half rather than from
                    // repo.getId(), so that half must be numeric; it is the id createFunctionArray
                    // wrote into the composite.
                    repos.add(Long.parseLong(ragNumber));
                    long start = System.currentTimeMillis();
                    // Reads the "text" argument that ragToFunction declares; a missing "text"
                    // throws NullPointerException. Retrieval is limited to 10 results from the
                    // single selected repo.
                    List<String> retrivalResult = agentCommonService.retrive(repos, params.get("text").toString(),10);
                    long end = System.currentTimeMillis();
                    // 保存执行轨迹
                    TraceUtil.saveAgentCallToolLog(chatSessionId,runStep.getRunId(),repo.getId(),repo.getName(),JSONObject.toJSONString(params),retrivalResult.toString(),start,end);
                    // The retrieved passages are returned as a list of strings with no error code
                    // set.
                    return new BaseResult(retrivalResult);
                }
            }
        }
        return null;
    }

    /**
     * Second-level dispatch for TOOL skills: operationId and params come from toolFunction, which
     * derives operationId from the first half of the cached composite and params from the model's
     * inputs.
     */
    public interface ToolExecutor{
        BaseResult execute(String chatSessionId, Agent agent, AgentAction action, RunStep runStep, Tool tool, String operationId, Map<String, Object> params);
    }

    /**
     * Maps a tool's type string to its executor. THIRD_OPENAPI and COSMIC_OPENAPI share the same
     * executor, since both are driven by a swaggerSchema in the tool config.
     */
    public static class ToolExecutorFactory{
        private static final Map<String, ToolExecutor> executors = new HashMap<>();
        static {
            executors.put(ToolConstant.ToolType.THIRD_OPENAPI.getType(), new ThirdOpenAPIToolExecutor());
            executors.put(ToolConstant.ToolType.COSMIC_OPENAPI.getType(), new ThirdOpenAPIToolExecutor());
            executors.put(ToolConstant.ToolType.RESTFUL_API.getType(), new RestfulAPIToolExecutor());
            executors.put(ToolConstant.ToolType.MCP_TOOL.getType(), new MCPTOOLExecutor());
            executors.put(ToolConstant.ToolType.COSMIC_ACTION.getType(), new CosmicActionToolExecutor());
            executors.put(ToolConstant.ToolType.INTERNAL_MCP.getType(), new InternalMcpExecutor());
        }

        public static ToolExecutor getExecutor(String type){
            // The tool's type is lower-cased before lookup, so it only finds executors whose
            // registered type string is lower-case; a null type throws NullPointerException.
            return executors.getOrDefault(type.toLowerCase(), null);
        }
    }

    /**
     * 第三方 OpenAPI 工具执行
     */
    private static class ThirdOpenAPIToolExecutor implements ToolExecutor{

        @Override
        public BaseResult execute(String chatSessionId, Agent agent, AgentAction action, RunStep runStep, Tool tool, String operationId, Map<String, Object> params) {
            // 获取工具配置
            JSONObject congfitTag = tool.getConfigTag();
            // 解析 Swagger 模式
            String swagger = congfitTag.getString("swaggerSchema");
            // Parses the tool's swaggerSchema so the HTTP method of the requested operation can be
            // found; a null result leaves the method at its default.
            OpenAPI openAPI = OpenAPIUtils.parserSwaggerConfig(swagger);
            // 判断调用接口的方式：get or post
            int flag = 0;
            // flag 0 means parameters are sent as name/value pairs, flag 1 means a JSON request
            // body. The first path whose GET operationId equals operationId sets 0, or whose POST
            // operationId equals it sets 1; GET is checked before POST on the same path, and when
            // nothing matches flag stays 0.
            if(openAPI != null){
                // 遍历 OpenAPI 模式的路径信息
                for (Map.Entry<String, Path> entry : openAPI.getPaths().entrySet()){
                    // 跳过路径对象为 null 的情况
                    Path path = entry.getValue();
                    if(path == null){
                        continue;
                    }
                    // 如果 get 操作 ID 与目标 operationId 匹配，设置标志位为 0 并跳出循环
                    if(path.getGet() != null && path.getGet().getOperationId().equals(operationId)){
                        flag = 0;
                        break;
                    }
                    // 如果 post 操作 ID 与目标 operationId 匹配，设置标志位为 1 并跳出循环
                    if(path.getPost() != null && path.getPost().getOperationId().equals(operationId)){
                        flag = 1;
                        break;
                    }
                }
            }
            ThirdOpenAPI api = new ThirdOpenAPI();
            JSONObject body = new JSONObject();
            JSONArray getParameters = new JSONArray();
            // Every argument is added both to the JSON body and to the name/value list; only one
            // of the two is sent, depending on flag.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                body.put(entry.getKey(), entry.getValue());
                JSONObject json = new JSONObject();
                json.put("name", entry.getKey());
                json.put("value", entry.getValue());
                getParameters.add(json);
            }
            JSONObject toolParams = new JSONObject();
            toolParams.put("operationId", operationId);
            JSONArray parameters = new JSONArray();
            toolParams.put("parameters", parameters);
            // For POST, e.g. inputs {city:"X", days:3} become requestBody
            // {contentType:"application/json", body:"{\"city\":\"X\",\"days\":3}"} with an empty
            // parameters array; otherwise parameters becomes
            // [{name:"city",value:"X"},{name:"days",value:3}].
            if(flag == 1){
                JSONObject requestBody = new JSONObject();
                requestBody.put("contentType", "application/json");
                requestBody.put("body", JSONObject.toJSONString(body));
                toolParams.put("requestBody", requestBody);
            }else{
                parameters.addAll(getParameters);
            }
            api.setToolParams(toolParams);
            api.setToolId(tool.getId());
            api.setChatSessionId(chatSessionId);
            api.setRunId(runStep.getRunId());
            logger.info("tool function api:{}", JSONObject.toJSONString(api));
            long start = System.currentTimeMillis();
            BaseResult result = OpenAPIService.getService().call(api);
            long end = System.currentTimeMillis();
            // When the data can be read as a JSON object, the result is narrowed to its "output"
            // string; that value is null if the key is absent.
            if(result.getData() != null && result.getDataAsJSONObject() != null){
                String output = result.getDataAsJSONObject().getString("output");
                result.setData(output);
            }
            // 保存执行轨迹
            TraceUtil.saveAgentCallToolLog(chatSessionId,runStep.getRunId(),tool.getId(),tool.getName(),JSONObject.toJSONString(toolParams),result.getData()!=null? result.getData().toString() : "",start,end);
            return result;
        }
    }

    /**
     * resetful服务执行
     */
    private static class RestfulAPIToolExecutor implements ToolExecutor{

        @Override
        public BaseResult execute(String chatSessionId, Agent agent, AgentAction action, RunStep runStep, Tool tool, String operationId, Map<String, Object> params) {
            JSONObject congfitTag = tool.getConfigTag();
            // 解析 RESTful 模式的操作参数
            Map<String, OperationParam> operationParamMap = OpenAPIUtils.parserRestfulOperationParam(congfitTag, new String[0]);
            // 获取标准参数
            OperationParam operationParam = operationParamMap.get(operationId);
            // 判断调用接口的方式：get or post
            int flag = 0;
            // Only a "post" method, in any case, sends a JSON body; other methods and an unknown
            // operationId send name/value parameters.
            if(operationParam != null && operationParam.getMethod().equalsIgnoreCase("post")){
                flag = 1;
            }
            RestfulAPI api = new RestfulAPI();
            // Arguments are packed exactly as in ThirdOpenAPIToolExecutor: a JSON body string for
            // POST, name/value pairs otherwise.
            JSONObject body = new JSONObject();
            JSONArray getParameters = new JSONArray();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                body.put(entry.getKey(), entry.getValue());
                JSONObject json = new JSONObject();
                json.put("name", entry.getKey());
                json.put("value", entry.getValue());
                getParameters.add(json);
            }
            JSONObject toolParams = new JSONObject();
            toolParams.put("operationId", operationId);
            JSONArray parameters = new JSONArray();
            toolParams.put("parameters", parameters);
            if(flag == 1){
                JSONObject requestBody = new JSONObject();
                requestBody.put("contentType", "application/json");
                requestBody.put("body", JSONObject.toJSONString(body));
                toolParams.put("requestBody", requestBody);
            }else{
                parameters.addAll(getParameters);
            }
            api.setToolParams(toolParams);
            api.setToolId(tool.getId());
            api.setChatSessionId(chatSessionId);
            api.setRunId(runStep.getRunId());
            logger.info("tool function api:{}", JSONObject.toJSONString(api));
            long start = System.currentTimeMillis();
            // Unlike the OpenAPI executor, the result's data is returned and traced as is, without
            // narrowing it to an "output" field.
            BaseResult result = RestfulAPIService.getService().call(api);
            long end = System.currentTimeMillis();
            // 保存执行轨迹
            TraceUtil.saveAgentCallToolLog(chatSessionId,runStep.getRunId(),tool.getId(),tool.getName(),JSONObject.toJSONString(toolParams),JSONObject.toJSONString(result.getData()),start,end);
            return result;
        }
    }

    /**
     * mcp 调用
     */
    private static class MCPTOOLExecutor implements ToolExecutor{

        @Override
        public BaseResult execute(String chatSessionId, Agent agent, AgentAction action, RunStep runStep, Tool tool, String operationId, Map<String, Object> params) {
            logger.info("cal mcp tool ... params: {}", JSONObject.toJSONString(params));
            JSONObject congfitTag = tool.getConfigTag();
            MCPTool mcpTool = new MCPTool();
            JSONObject toolParams = new JSONObject();
            toolParams.put("operationId", operationId);
            // 参数包在 properties 中时，取其内容作为参数
            Object properties = params.get("properties");
            if(properties != null){
                params = (Map<String, Object>) properties;
            }
            // MCP arguments are sent as a key/value map under "parameters", not as the name/value
            // array used by the HTTP executors.
            toolParams.put("parameters", params);

            mcpTool.setToolId(tool.getId());
            mcpTool.setToolParams(toolParams);
            mcpTool.setChatSessionId(chatSessionId);
            mcpTool.setRunId(runStep.getRunId());
            logger.info("mcp operationId:{}", operationId);
            logger.info("tool function api.mcpTool:{}, configTag:{}", JSONObject.toJSONString(mcpTool), JSONObject.toJSONString(congfitTag));

            long start = System.currentTimeMillis();
            // The tool's whole config tag is passed as a JSON string alongside the call, so the
            // MCP service receives the connection configuration with each request.
            BaseResult result = MCPService.getService().callApi(congfitTag.toJSONString(), mcpTool);
            logger.info("mcp toolCallResult:{}", JSONObject.toJSONString(result));
            long end = System.currentTimeMillis();

            // 保存执行轨迹
            TraceUtil.saveAgentCallToolLog(chatSessionId,runStep.getRunId(),tool.getId(),tool.getName(),JSONObject.toJSONString(toolParams),JSONObject.toJSONString(result.getData()),start,end);
            return result;
        }
    }

    /**
     * Cosmic Action 类型工具执行
     */
    private static class CosmicActionToolExecutor implements ToolExecutor{

        @Override
        public BaseResult execute(String chatSessionId, Agent agent, AgentAction action, RunStep runStep, Tool tool, String operationId, Map<String, Object> params) {
            // Unlike the other executors, the action also receives the run step id along with the
            // tool, session and run ids.
            CosmicAction cosmicAction = new CosmicAction();
            cosmicAction.setToolId(tool.getId());
            cosmicAction.setChatSessionId(chatSessionId);
            cosmicAction.setRunId(runStep.getRunId());
            cosmicAction.setRunStepId(runStep.getRunStepId());
            JSONObject toolParams = new JSONObject();
            cosmicAction.setToolParams(toolParams);
            JSONArray inputParams = new JSONArray();
            // Each argument becomes {paramName, paramValue}, e.g. {qty:2} becomes
            // [{paramName:"qty", paramValue:2}] under "inputParams".
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                JSONObject param = new JSONObject();
                param.put("paramName", entry.getKey());
                param.put("paramValue", entry.getValue());
                inputParams.add(param);
            }
            toolParams.put("inputParams", inputParams);
            long start = System.currentTimeMillis();
            BaseResult br = CosmicActionService.call(cosmicAction);
            long end = System.currentTimeMillis();
            // When the data can be read as a JSON object, it is narrowed to its "output" object,
            // which is null if that key is absent.
            if(br.getData() != null && br.getDataAsJSONObject() != null){
                JSONObject output = br.getDataAsJSONObject().getJSONObject("output");
                br.setData(output);
            }
            // 保存执行轨迹
            TraceUtil.saveAgentCallToolLog(chatSessionId,runStep.getRunId(),tool.getId(),tool.getName(),JSONObject.toJSONString(toolParams),JSONObject.toJSONString(br.getData()),start,end);
            return br;
        }
    }

    private static class InternalMcpExecutor implements ToolExecutor{

        @Override
        public BaseResult execute(String chatSessionId, Agent agent, AgentAction action, RunStep runStep, Tool tool, String operationId, Map<String, Object> params) {
            logger.info("actionName:{},action:{}", action.getName(), action.toString());
            // For internal MCP tools the cached composite is "apiId&toolNumber", so operationId
            // here is the numeric open API id; a non-numeric value throws NumberFormatException.
            Long apiId = Long.parseLong(operationId);
            CosmicOpenAPIInfo openApi = CosmicOpenAPIUtils.parserCosmicOpenAPIInfo(apiId);
            // The run step is labelled with the open API's own name rather than the tool's name
            // set earlier by toolFunction.
            runStep.setType(openApi.getName());
            // Arguments are read from the action directly; toolFunction passes action.getInputs()
            // as params, so they come from the same source.
            Map<String, Object> param = action.getInputs();
            if(param == null){
                param = new HashMap<>();
            }
            // Same defaults as openApiFunction: pageSize 10 when absent and a fixed
            // optionvariables map that replaces any model-supplied value.
            if(!param.containsKey("pageSize")){
                param.put("pageSize", 10);
            }
            logger.info("openApiFunction data:{}", JSONObject.toJSONString(param.get("data")));
            param.put("optionvariables", ImmutableMap.builder().put("mutex_ignoremodify", "true").put("isStrict", "false").put("ignoreValidation","true").build());
            logger.info("openApiFunction param:{}", JSONObject.toJSONString(param));
            Map<String, String> header = new HashMap<>(0);
            CosmicOpenAPI api = new CosmicOpenAPI(apiId, param, header);
            long start = System.currentTimeMillis();
            OpenApiResult result = CosmicOpenAPIService.getService().call(api);
            // Null data becomes "" and other data a JSON string; the end time is taken after this
            // conversion, and the trace stores the whole serialized OpenApiResult.
            BaseResult br = new BaseResult(result.getData() != null ? JSONObject.toJSONString(result.getData()): "");
            br.setErrCode(result.getErrorCode());
            br.setErrMsg(result.getMessage());
            long end = System.currentTimeMillis();
            // 保存执行轨迹
            TraceUtil.saveAgentCallToolLog(chatSessionId,runStep.getRunId(),apiId,openApi.getName(),JSONObject.toJSONString(param),JSONObject.toJSONString(result),start,end);

            return br;
        }
    }

    /**
     * 大模型工具节点
     * @param chatSessionId
     * @param agent
     * @param action
     * @param runStep
     * @return
     */
    public static BaseResult toolFunction(String chatSessionId, Agent agent, AgentAction action, RunStep runStep){
        List<Tool> toolList = agent.getToolList();
        // A null or empty tool list yields null, which callers treat like an unmatched tool.
        if(toolList == null || toolList.isEmpty()){
            return null;
        }

        String acName = (String) EngineCache.getAppCache(chatSessionId).get(action.getName(), String.class);
        logger.info("actionName:{}", acName);
        // A two-part composite is split into operationId and tool number, e.g. "getWeather&T001"
        // gives operationId "getWeather" and number "T001". Any other shape, such as a name that
        // itself contains "&", uses the whole string as the number and an empty operationId.
        String[] splits = acName.split(SPLITTAG);
        String toolNumber = splits.length == 2? splits[1].trim() : acName;
        String operationId = splits.length == 2? splits[0].trim() : "";
        logger.info("action:{},toolNumber:{},operationId:{}",action.getName(), toolNumber, operationId);
        for (Tool tool : toolList) {
            // The tool number must match exactly, including case.
            if(!toolNumber.equals(tool.getNumber())){
                continue;
            }
            String type = tool.getType();
            ToolExecutor executor = ToolExecutorFactory.getExecutor(type);
            // A tool whose type has no executor is skipped, so a later tool with the same number
            // can still handle the call.
            if(executor == null){
                continue;
            }
            Map<String, Object> params = action.getInputs();
            // The run step defaults to the tool's name; when the tool's selected config names this
            // operation, it becomes "toolName|operationName".
            runStep.setType(tool.getName());
            try{
                // A null or unparsable selected value only logs a warning here, leaving the plain
                // tool name as the step type.
                JSONObject selected = JSON.parseObject(tool.getSelected());
                if(selected.containsKey("operations")){
                    String ops = selected.getString("operations");
                    if(ops.equalsIgnoreCase(operationId)){
                        String operationName = selected.getString("operationName");

                        runStep.setType(tool.getName() + "|" + operationName);
                    }
                }
            }catch (Exception e) {
                logger.warn("解析 selected 字段失败", e);
            }
            // Executes with the first tool that matches and has an executor.
            return executor.execute(chatSessionId, agent, action, runStep, tool, operationId, params);
        }
        return null;
    }

    /**
     * 流程加入函数链
     *
     * @param chatSessionId
     * @param processList
     * @param functionTools
     * @return
     */
    public static JSONArray processToFunction(String chatSessionId, List<kd.ai.gai.core.domain.dto.agent.Process> processList, JSONArray functionTools) {
        // Processes are registered under their name and id; parameters come from the start node's
        // input variables of the base64-decoded flow.
        return createFunctionArray(chatSessionId, processList, functionTools, kd.ai.gai.core.domain.dto.agent.Process::getName, kd.ai.gai.core.domain.dto.agent.Process::getId, kd.ai.gai.core.domain.dto.agent.Process::getDescription, AgentSkillTypeEnum.PROCESS, (process, properties, paramJsonArray) -> {
            Flow flow = JsonUtil.fromBase64String(process.getFflow());
            for (Var var : flow.getStart().getInputVars()) {
                // Variables starting with "system" are hidden from the model, except
                // system.user_input, which is exposed as "input" because processFunction reads the
                // user request from that key.
                if(var.getName().startsWith("system") && !var.getName().equals("system.user_input")) {
                    continue;
                }
                if(var.getName().equals("system.user_input")){
                    var.setName("input");
                }
                addParameter(var.getName(), var.getType(), var.getDesc(), properties, paramJsonArray);
            }
        });
    }

    /**
     * 提示指令集加入函数链
     *
     * @param chatSessionId
     * @param promptList
     * @param functionTools
     * @return
     */
    public static JSONArray promtToFunction(String chatSessionId, List<Prompt> promptList, JSONArray functionTools) {
        // Prompts are registered under their name and id; each variable parameter is exposed with
        // its key as the argument name and its display name as the description.
        return createFunctionArray(chatSessionId, promptList, functionTools, Prompt::getName, Prompt::getId, Prompt::getDescription, AgentSkillTypeEnum.PROMPT, (prompt, properties, paramJsonArray) -> {
            for (VarParam varParam : prompt.getVarParams()) {
                // A variable keyed "input" is skipped here because "input" is always appended last
                // with a fixed description, so every prompt function has exactly one "input"
                // argument for promptFunction to read.
                if ("input".equals(varParam.getKey())) {
                    continue;
                }
                addParameter(varParam.getKey(), varParam.getType(), varParam.getName(), properties, paramJsonArray);
            }
            addParameter("input", "string", "基于会话记录识别的用户需求", properties, paramJsonArray);
        });
    }

    /**
     * 知识库加入函数链
     *
     * @param chatSessionId
     * @param repoList
     * @param functionTools
     * @return
     */
    public static JSONArray ragToFunction(String chatSessionId, List<Repo> repoList, JSONArray functionTools) {
        // Repos are registered under their number rather than their name, and expose the single
        // "text" argument that ragFunction reads as the search query.
        return createFunctionArray(chatSessionId, repoList, functionTools, Repo::getNumber, Repo::getId, Repo::getDescription, AgentSkillTypeEnum.RAG, (repo, properties, paramJsonArray) -> {
            addParameter("text", "string", "需要检索的内容", properties, paramJsonArray);
        });
    }

    /**
     * openApi加入函数链
     *
     * @param chatSessionId
     * @param openApiList
     * @param functionTools
     * @return
     */
    public static JSONArray openApiToFunction(String chatSessionId, List<OpenApi> openApiList, JSONArray functionTools) {
        return createFunctionArray(chatSessionId, openApiList, functionTools, OpenApi::getName, OpenApi::getId, OpenApi::getDescription, AgentSkillTypeEnum.OPENAPI, (openApi, properties, paramJsonArray) -> {
            // Parameters are read from the open API's request definition; a parameter with
            // children has its entry replaced by a nested structure through handleChildParameters,
            // and getChildList must not be null.
            CosmicOpenAPIInfo info = CosmicOpenAPIUtils.parserCosmicOpenAPIInfo(openApi.getId());
            for (CosmicOpenAPIParam param : info.getRequest()) {
                JSONObject paramStr = addParameter(param.getParamName(), param.getParamType(), param.getDesc(), properties, paramJsonArray);
                if(!param.getChildList().isEmpty()){
                    handleChildParameters(param, properties, paramStr);
                }
            }
        });
    }

    /**
     * 函数链工厂生成函数链
     *
     * @param chatSessionId
     * @param itemList
     * @param functionTools
     * @param getName
     * @param getId
     * @param getDescription
     * @param agentSkillType
     * @param parameterHandler
     * @param <T>
     * @return
     */
    private static <T> JSONArray createFunctionArray(String chatSessionId, List<T> itemList, JSONArray functionTools, Function<T, String> getName, Function<T, Long> getId, Function<T, String> getDescription, AgentSkillTypeEnum agentSkillType, TriConsumer<T, JSONObject, JSONArray> parameterHandler) {
        // Returns the simplified list (name, desc, param); the function-calling schema goes into
        // functionTools when it is non-null and is otherwise built and discarded.
        JSONArray result = new JSONArray();
        if (itemList != null) {
            for (T item : itemList) {
                String name = getName.apply(item);
                String sourceName = name;
                Long id = getId.apply(item);
                String desc = getDescription.apply(item);
                // An empty description falls back to the item's name, so the model always sees
                // some description.
                if (StringUtils.isEmpty(desc)) {
                    desc = name;
                }
                JSONObject itemJo = new JSONObject();
                result.add(itemJo);
                // The composite is "name&id" and the function name is the plain name, e.g. Prompt
                // "Summarize" with id 42 caches Summarize → "Summarize&42". Two items with the
                // same name write the same keys, so the later one wins.
                String functionName = name + SPLITTAG + id;
                String function = name;
                logger.error("function:{},sourceName:{},tool:{}", function, sourceName, agentSkillType.getId());
                // The three cache entries read back by functionCall and the strategies: the source
                // name, the composite, and the skill type id that selects the FunctionStrategy.
                EngineCache.getAppCache(chatSessionId).put(String.format("%s%s", "name_", function), sourceName);
                EngineCache.getAppCache(chatSessionId).put(function, functionName);
                EngineCache.getAppCache(chatSessionId).put(String.format("%s%s", "tool_", function), agentSkillType.getId());
                itemJo.put("name", function);
                itemJo.put("desc", desc);
                JSONArray paramJsonArray = new JSONArray();
                itemJo.put("param", paramJsonArray);
                JSONObject functionToolJo = new JSONObject();
                if (functionTools != null) {
                    functionTools.add(functionToolJo);
                }
                functionToolJo.put("name", function);
                functionToolJo.put("description", desc);
                JSONObject functionPrameters = new JSONObject();
                functionPrameters.put("type", "object");
                functionToolJo.put("parameters", functionPrameters);
                JSONObject properties = new JSONObject();
                functionPrameters.put("properties", properties);

                // The handler fills both shapes at once through addParameter, so the schema's
                // properties and the simplified param list stay in step.
                parameterHandler.accept(item, properties, paramJsonArray);
            }
        }
        return result;
    }

    /**
     * 生成参数
     *
     * @param name
     * @param type
     * @param desc
     * @param properties
     * @param paramJsonArray
     * @return
     */
    private static JSONObject addParameter(String name, String type, String desc, JSONObject properties, JSONArray paramJsonArray) {
        // The same param object is put into properties and into the one-key wrapper added to the
        // list, so a later change to it shows in both. addParameter("text", "string", "...") gives
        // properties.text = {type:"string", desc:"..."} and appends {text:{...}}.
        JSONObject param = new JSONObject();
        param.put("type", type);
        param.put("desc", desc);
        JSONObject paramStr = new JSONObject();
        paramStr.put(name, param);
        properties.put(name, param);
        paramJsonArray.add(paramStr);
        // The wrapper is returned so a caller can replace the entry with a nested structure for
        // child parameters.
        return paramStr;
    }

    public static JSONArray toolToFunction(String chatSessionId, List<Tool> toolList, JSONArray functionTools) {
        // A null list yields an empty array and leaves functionTools untouched.
        if (toolList == null) {
            return new JSONArray();
        }

        JSONArray tools = new JSONArray();

        for (Tool tool : toolList) {
            // getToolHandler throws IllegalArgumentException for a type name that is not a
            // ToolType constant, which ends the whole conversion; a known type without a handler
            // returns null and that tool is skipped.
            ToolHandler handler = getToolHandler(tool.getType());
            if (handler != null) {
                handler.handle(chatSessionId, tool, tools, functionTools);
            }
        }

        return tools;
    }

    private static ToolHandler getToolHandler(String type) {
        // RESTFUL_API and MCP_TOOL share RestfulApiToolHandler, and THIRD_OPENAPI and
        // COSMIC_OPENAPI share OpenApiToolHandler; a new handler instance is created on every
        // call.
        switch (ToolConstant.ToolType.valueOf(type.toUpperCase())) {
            case THIRD_OPENAPI:
            case COSMIC_OPENAPI:
                return new ToolServiceFunctionCall.OpenApiToolHandler();
            case RESTFUL_API:
            case MCP_TOOL:
                return new ToolServiceFunctionCall.RestfulApiToolHandler();
            case COSMIC_ACTION:
                return new ToolServiceFunctionCall.CosmicActionToolHandler();
            case INTERNAL_MCP:
                return new ToolServiceFunctionCall.InternalMcpToolHandler();
            default:
                return null;
        }
    }

    /**
     * A handler appends the simplified entries to tools, the function schemas to functionTools
     * when non-null, and writes the session cache entries that toolFunction later reads.
     */
    private interface ToolHandler {
        void handle(String chatSessionId, Tool tool, JSONArray tools, JSONArray functionTools);
    }

    private static class OpenApiToolHandler implements ToolHandler {
        @Override
        public void handle(String chatSessionId, Tool tool, JSONArray tools, JSONArray functionTools) {
            JSONObject configTag = tool.getConfigTag();
            // The swaggerSchema is read twice: as plain JSON to pull out "components", and through
            // OpenAPIUtils to get the operations; one function is registered per operation.
            String swagger = configTag.getString("swaggerSchema");
            JSONObject swaggerJson = JSONObject.parseObject(swagger);
            JSONObject componentsJson = swaggerJson.getJSONObject("components");
            String components = componentsJson != null ? JSONObject.toJSONString(componentsJson) : null;
            Map<String, OperationParam> operationParamMap = OpenAPIUtils.parseOperationParam(swagger);
            for (Map.Entry<String, OperationParam> entry : operationParamMap.entrySet()) {
                addToolAndFunction(chatSessionId, tool, entry.getValue(), components, tools, functionTools);
            }
        }
    }

    private static class RestfulApiToolHandler implements ToolHandler {
        @Override
        public void handle(String chatSessionId, Tool tool, JSONArray tools, JSONArray functionTools) {
            JSONObject configTag = tool.getConfigTag();
            // The selected config's "operations" value narrows parsing to that one operation; a
            // blank selected value gives an empty object, so no operation id is passed and the
            // filter array is empty.
            String operationId = parseSelected(tool.getSelected()).getString("operations");
            Map<String, OperationParam> operationParamMap = OpenAPIUtils.parserRestfulOperationParam(configTag, operationId == null ? new String[0] : new String[]{operationId});
            for (Map.Entry<String, OperationParam> entry : operationParamMap.entrySet()) {
                addToolAndFunction(chatSessionId, tool, entry.getValue(), null, tools, functionTools);
            }
        }
    }

    private static class InternalMcpToolHandler implements ToolHandler {
        @Override
        public void handle(String chatSessionId, Tool tool, JSONArray tools, JSONArray functionTools) {
            String desc = tool.getDescription();
            String type = tool.getType();
            String toolSelected = tool.getSelected();
            // With no selected config, operationId stays "" and parseLong throws
            // NumberFormatException, so this handler needs a selected config with a numeric
            // "operations" id.
            String operationId = "";
            if (toolSelected != null) {
                JSONObject jsonObject = JSONObject.parseObject(toolSelected);
                operationId = jsonObject.getString("operations");
            }
            Long apiId = Long.parseLong(operationId);
            CosmicOpenAPIInfo openApi = CosmicOpenAPIUtils.parserCosmicOpenAPIInfo(apiId);
            List<CosmicOpenAPIParam> params = openApi.getRequest();
            List<Map<String, String>> headers = openApi.getHeaders();
            JSONArray paramArray = new JSONArray();
            JSONObject functionToolJo = new JSONObject();
            String function = "";
            // The function name is the open API's name in both branches; the schema object is
            // attached to functionTools only when that array exists.
            if (functionTools != null) {
                function = openApi.getName();
                functionTools.add(functionToolJo);
            } else {
                function = openApi.getName();
            }
            // The composite is "apiId&toolNumber", the reverse of the other handlers' order, so
            // toolFunction matches the tool by its number and hands the numeric API id to
            // InternalMcpExecutor as operationId.
            String functionName = apiId + SPLITTAG + tool.getNumber();
            EngineCache.getAppCache(chatSessionId).put(String.format("%s%s", "name_", function), openApi.getName());
            EngineCache.getAppCache(chatSessionId).put(function, functionName);
            EngineCache.getAppCache(chatSessionId).put(String.format("%s%s", "tool_", function), AgentSkillTypeEnum.TOOL.getId());
            functionToolJo.put("name", function);
            JSONObject openApiJo = new JSONObject();
            tools.add(openApiJo);
            openApiJo.put("name", function);
            String openApiDesc = openApi.getDescription();
            // The tool's own description is kept unless the open API has no description, in which
            // case the API's name is used instead.
            if (openApiDesc == null || openApiDesc.length() == 0) {
                desc = openApi.getName();
            }
            openApiJo.put("desc", desc);
            functionToolJo.put("description", desc);
            JSONObject properties = new JSONObject();
            JSONObject functionPrameters = new JSONObject();
            functionPrameters.put("type", "object");
            functionToolJo.put("parameters", functionPrameters);
            functionPrameters.put("properties", properties);
            for (CosmicOpenAPIParam param : params) {
                JSONObject paramJo = new JSONObject();
                String paramDesc = param.getDesc();
                String paramName = param.getParamName();
                String openApiType = param.getParamType();
                paramJo.put("type", openApiType);
                paramJo.put("desc", paramDesc);
                JSONObject paramStr = new JSONObject();
                // The param array is attached inside the loop, so an API with no request
                // parameters gets no "param" key on its simplified entry.
                openApiJo.put("param", paramArray);
                paramStr.put(paramName, paramJo);
                paramArray.add(paramStr);
                properties.put(paramName, paramJo);
                if (param.getChildList().size() > 0) {
                    // Same nesting as handleChildParameters: an array-typed parameter becomes a
                    // list of one-key child entries, any other type an object merging its
                    // children, replacing the plain entry in both shapes. The type is lower-cased
                    // with Locale.ROOT so the check does not depend on the default locale.
                    if (openApiType.toLowerCase(Locale.ROOT).contains("array")) {
                        JSONArray jsonArray = new JSONArray();
                        paramStr.put(paramName, jsonArray);
                        properties.put(paramName, jsonArray);
                        for (CosmicOpenAPIParam childParam : param.getChildList()) {
                            String childDesc = childParam.getDesc();
                            String childParamName = childParam.getParamName();
                            String childType = childParam.getParamType();
                            JSONObject childParamJson = new JSONObject();
                            childParamJson.put("type", childType);
                            childParamJson.put("desc", childDesc);
                            JSONObject parammStr = new JSONObject();
                            parammStr.put(childParamName, childParamJson);
                            jsonArray.add(parammStr);
                        }
                    } else {
                        JSONObject jsonJo = new JSONObject();
                        paramStr.put(paramName, jsonJo);
                        properties.put(paramName, jsonJo);
                        for (CosmicOpenAPIParam childParam : param.getChildList()) {
                            String childDesc = childParam.getDesc();
                            String childParamName = childParam.getParamName();
                            String childType = childParam.getParamType();
                            JSONObject childParamJson = new JSONObject();
                            childParamJson.put("type", childType);
                            childParamJson.put("desc", childDesc);
                            JSONObject parammStr = new JSONObject();
                            parammStr.put(childParamName, childParamJson);
                            jsonJo.putAll(parammStr);
                        }
                    }
                }
            }
            for (Map map : headers) {
            }
        }
    }

    private static class CosmicActionToolHandler implements ToolHandler {
        @Override
        public void handle(String chatSessionId, Tool tool, JSONArray tools, JSONArray functionTools) {
            // Cosmic actions register a single function named after the tool, with composite
            // "toolName&toolNumber", so toolFunction matches by number and passes the tool name as
            // operationId.
            JSONObject toolJo = new JSONObject();
            String sourceName = tool.getName();
            String function = sourceName;
            String functionName = tool.getName() + SPLITTAG + tool.getNumber();
            logger.error("function:{},sourceName:{},tool:{}", function, sourceName, AgentSkillTypeEnum.TOOL.getId());
            EngineCache.getAppCache(chatSessionId).put(String.format("%s%s", "name_", function), sourceName);
            EngineCache.getAppCache(chatSessionId).put(function, functionName);
            EngineCache.getAppCache(chatSessionId).put(String.format("%s%s", "tool_", function), AgentSkillTypeEnum.TOOL.getId());
            toolJo.put("name", function);
            toolJo.put("desc", tool.getDescription());
            JSONObject functionToolJo = new JSONObject();
            functionToolJo.put("name", function);
            functionToolJo.put("description", tool.getDescription());    // 放入工具描述
            if (functionTools != null) {
                functionTools.add(functionToolJo);
            }
            tools.add(toolJo);
            // Arguments come from the config tag's "inputParams" list; a config without that list
            // throws NullPointerException here.
            JSONArray inputs = tool.getConfigTag().getJSONArray("inputParams");
            JSONObject properties = new JSONObject();
            JSONArray parametersJo = new JSONArray();
            toolJo.put("param", parametersJo);
            for (int i = 0; i < inputs.size(); i++) {
                JSONObject param = new JSONObject();
                JSONObject paramVar = new JSONObject();
                param.put("type", inputs.getJSONObject(i).getString("paramType"));
                // Only the exact type "String" is normalized to "string"; other casings and types
                // are passed through unchanged.
                if ("String".equals(param.getString("type"))) {
                    param.put("type", "string");
                }
                param.put("desc", inputs.getJSONObject(i).getString("paramDesc"));
                paramVar.put(inputs.getJSONObject(i).getString("paramName"), param);
                properties.put(inputs.getJSONObject(i).getString("paramName"), param);
                parametersJo.add(paramVar);
            }
            // functionToolJo was already added to functionTools, and since the same object is
            // referenced there, setting parameters now still reaches the registered schema.
            functionToolJo.put("parameters", createFunctionParametersJSONObject(properties));
        }
    }

    private static JSONObject parseSelected(String toolSelected) {
        // A blank value yields an empty object, so callers calling getString get null instead of a
        // NullPointerException.
        if (StringUtils.isBlank(toolSelected)) {
            return new JSONObject();
        }
        return JSONObject.parseObject(toolSelected);
    }

    private static void addToolAndFunction(String chatSessionId, Tool tool, OperationParam operationParam, String components, JSONArray tools, JSONArray functionTools) {
        // The function name is the operation's name, not the tool's, so two tools exposing an
        // operation with the same name write the same cache keys and the later one wins.
        JSONObject toolJo = new JSONObject();
        String sourceName = operationParam.getName();
        String function = sourceName;
        String functionName = "";
        // REST, MCP and OpenAPI tools cache "operationId&number", so toolFunction hands the
        // executor the operation id. Every other type caches "toolName&number", so its executor
        // receives the tool name as operationId.
        if (tool.getType().equalsIgnoreCase(ToolConstant.ToolType.RESTFUL_API.getType()) || tool.getType().equalsIgnoreCase(ToolConstant.ToolType.MCP_TOOL.getType())
                || tool.getType().equalsIgnoreCase(ToolConstant.ToolType.THIRD_OPENAPI.getType()) || tool.getType().equalsIgnoreCase(ToolConstant.ToolType.COSMIC_OPENAPI.getType())) {
            functionName = operationParam.getOperationId() + SPLITTAG + tool.getNumber();
        } else {
            functionName = tool.getName() + SPLITTAG + tool.getNumber();
        }
        toolJo.put("name", function);
        // These tool-level descriptions are overwritten a few steps below with the operation's
        // summary, so both shapes end up described by the summary.
        toolJo.put("desc", tool.getDescription());
        JSONObject functionToolJo = new JSONObject();
        functionToolJo.put("name", function);
        functionToolJo.put("description", tool.getDescription());        // 放入工具描述
        if (functionTools != null) {
            functionTools.add(functionToolJo);
        }
        tools.add(toolJo);
        logger.info("function:{},sourceName:{},tool:{}", function, sourceName, AgentSkillTypeEnum.TOOL.getId());
        // The type entry is the TOOL skill id for every tool kind, so functionCall always routes
        // these functions through toolFunction and the executor registry.
        EngineCache.getAppCache(chatSessionId).put(String.format("%s%s", "name_", function), sourceName);
        EngineCache.getAppCache(chatSessionId).put(function, functionName);
        EngineCache.getAppCache(chatSessionId).put(String.format("%s%s", "tool_", function), AgentSkillTypeEnum.TOOL.getId());
        toolJo.put("name", function);
        toolJo.put("desc", operationParam.getSummary());
        functionToolJo.put("name", function);
        functionToolJo.put("description", operationParam.getSummary());
        List<Parameter> parameters = operationParam.getParameters();
        JSONArray parametersJo = new JSONArray();
        toolJo.put("param", parametersJo);
        JSONObject properties = new JSONObject();
        JSONObject functionPrameters = new JSONObject();
        functionPrameters.put("type", "object");
        functionPrameters.put("properties", properties);
        functionToolJo.put("parameters", functionPrameters);
        // Each parameter gets its description and, when it has a schema, its type; a "String" type
        // is normalized to "string" on the schema object itself, so the parsed Parameter is
        // changed too.
        for (Parameter parameter : parameters) {
            JSONObject param = new JSONObject();
            JSONObject paramVar = new JSONObject();
            param.put(parameter.getName(), paramVar);
            properties.put(parameter.getName(), paramVar);
            paramVar.put("desc", parameter.getDescription());
            if (parameter.getSchema() != null) {
                if ("String".equals(parameter.getSchema().getType())) {
                    parameter.getSchema().setType("string");
                }
                paramVar.put("type", parameter.getSchema().getType());
            }
            parametersJo.add(param);
        }
        // Each content type of the request body is converted through OpenAPIProtocolUtils into a
        // JSON shape and appended after the plain parameters.
        RequestBody requestBody = operationParam.getRequestBody();
        if (requestBody != null) {
            Map<String, MediaType> content = requestBody.getContent();
            if (content != null && !content.isEmpty()) {
                List<String> contentTypes = new ArrayList<>(content.keySet());
                for (String contentType : contentTypes) {
                    MediaType mediaType = content.get(contentType);
                    JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(mediaType));
                    // Skips a media type that serializes to JSON null, so only media types with
                    // content are converted.
                    if (jsonObject == null) {
                        continue;
                    }
                    Schema schema = mediaType.getSchema();
                    JSONObject schemaObj = JSONObject.parseObject(JSONObject.toJSONString(schema));
                    JSON outputSchema = OpenAPIProtocolUtils.getSchemaJSONAndType(schemaObj);
                    parametersJo.add(outputSchema);
                }
            }
        }
        // Each JSONObject entry in the list is merged into the schema's properties; for plain
        // parameters this re-adds the same keys, and for an object-shaped body its top-level
        // fields become function arguments.
        for (int i = 0; i < parametersJo.size(); i++) {
            if (parametersJo.get(i) instanceof JSONObject) {
                JSONObject json = parametersJo.getJSONObject(i);
                properties.putAll(json);
            } else if (parametersJo.get(i) instanceof JSONArray) {
                JSONArray jsonArray = parametersJo.getJSONArray(i);
                for (int j = 0; j < jsonArray.size(); j++) {
                }
            }
        }
    }

    /**
     * Wraps properties in the {type:"object", properties} envelope that the function-calling
     * schema expects.
     */
    private static JSONObject createFunctionParametersJSONObject(JSONObject properties) {
        JSONObject functionPrameters = new JSONObject();
        functionPrameters.put("type", "object");
        functionPrameters.put("properties", properties);
        return functionPrameters;
    }

    /**
     * 随机生成一个function name
     *
     * @param length
     * @return
     */
    public static String genFunctionName(int length) {
        // The result is "func_" followed by length random characters, so length 4 gives a
        // 9-character name; SecureRandom supplies the choices.
        StringBuilder functionName = new StringBuilder(length);
        functionName.append("func_");
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < length; i++) {
            int index = random.nextInt(CHARACTERS.length());
            functionName.append(CHARACTERS.charAt(index));
        }
        if (Character.isDigit(functionName.charAt(0))) {
            functionName.setCharAt(0, CHARACTERS.charAt(random.nextInt(26) + 26));
        }
        return functionName.toString();
    }

    /**
     * Replaces the parent's entry in both properties and paramStr with a nested shape, dropping
     * the parent's own type and desc. Children a and b of an "array" parameter give
     * [{a:{type,desc}}, {b:{type,desc}}]; for any other type they give {a:{...}, b:{...}}.
     */
    private static void handleChildParameters(CosmicOpenAPIParam param, JSONObject properties, JSONObject paramStr) {
        if (param.getParamType().toLowerCase(Locale.ROOT).contains("array")) {
            JSONArray jsonArray = new JSONArray();
            paramStr.put(param.getParamName(), jsonArray);
            for (CosmicOpenAPIParam childParam : param.getChildList()) {
                JSONObject childParamJson = new JSONObject();
                childParamJson.put("type", childParam.getParamType());
                childParamJson.put("desc", childParam.getDesc());
                JSONObject parammStr = new JSONObject();
                parammStr.put(childParam.getParamName(), childParamJson);
                jsonArray.add(parammStr);
            }
            properties.put(param.getParamName(), jsonArray);
        } else {
            JSONObject jsonJo = new JSONObject();
            paramStr.put(param.getParamName(), jsonJo);
            for (CosmicOpenAPIParam childParam : param.getChildList()) {
                JSONObject childParamJson = new JSONObject();
                childParamJson.put("type", childParam.getParamType());
                childParamJson.put("desc", childParam.getDesc());
                JSONObject parammStr = new JSONObject();
                parammStr.put(childParam.getParamName(), childParamJson);
                jsonJo.putAll(parammStr);
            }
            properties.put(param.getParamName(), jsonJo);
        }
    }

    /**
     * 解析schema的名称
     *
     * @param $ref schema表达式
     * @return
     */
    public static String parseSchemaName(String pre, String $ref) {
        // Strips the prefix by length without checking it, e.g. ("#/components/schemas/",
        // "#/components/schemas/Pet") gives "Pet"; a $ref shorter than the prefix throws
        // StringIndexOutOfBoundsException.
        return $ref.substring(pre.length());
    }

    /**
     * 根据schema的表达式从components中获取对应的结构对象
     *
     * @param components    components配置数据
     * @param schemaName    schema 名称
     * @param type          contentType
     * @return
     */
    public static JSON getSchemaJSON(String components, String schemaName, String type) {
        // Resolves a named schema with a fresh XML config, so XML wrapping hints collected during
        // the walk are not returned to the caller.
        return getSchemaJSON(components, schemaName, type, new JSONObject());
    }

    /**
     * 根据schema的表达式从components中获取对应的结构对象
     *
     * @param components    components配置数据
     * @param schema        schema 对象
     * @param type          contentType
     * @return
     */
    public static JSON getSchemaJSON(String components, JSONObject schema, String type) {
        // Handles an inline schema; propName is null, so a top-level array records no XML config
        // entry.
        return getSchemaJSON(components, null, schema, type, new JSONObject());
    }

    /**
     * 根据schema的表达式从components中获取对应的结构对象
     *
     * @param components    components配置数据
     * @param propName      schema的属性名
     * @param schema        schema对象
     * @param type          请求数据类型
     * @param xmlConfig     xml配置，表示层级关系的
     * @return
     */
    public static JSON getSchemaJSON(String components, String propName, JSONObject schema, String type, JSONObject xmlConfig) {
        // Only "object" and "array" schemas produce a shape; any other type, or a missing type,
        // returns null.
        JSON data = null;
        String schemaType = schema.getString("type");
        if(StringUtils.equalsIgnoreCase(schemaType, "object")){
            JSONObject props = schema.getJSONObject("properties");
            data = ToolServiceFunctionCall.handlerProperties(components, props, type, xmlConfig);
        }else if(StringUtils.equalsIgnoreCase(schemaType, "array")){
            data = ToolServiceFunctionCall.handlerItems(components, propName, schema, type, xmlConfig);
        }
        return data;
    }

    /**
     * 根据schema的表达式从components中获取对应的结构对象
     * @param components    components配置数据
     * @param schemaName    schema的名称
     * @param type          请求数据类型
     * @param xmlConfig     xml配置信息
     * @return
     */
    public static JSON getSchemaJSON(String components, String schemaName, String type, JSONObject xmlConfig) {
        // Looks the name up in components.schemas; an unknown name or empty components returns
        // null, and the schema is dispatched by type exactly as for an inline schema.
        JSON data = null;
        Map<String, JSONObject> stringJSONObjectMap = parseSchema(components);
        if(stringJSONObjectMap != null && !stringJSONObjectMap.isEmpty()){
            JSONObject schema = stringJSONObjectMap.get(schemaName);
            if(schema != null){
                String schemaType = schema.getString("type");
                if(StringUtils.equalsIgnoreCase(schemaType, "object")){
                    JSONObject props = schema.getJSONObject("properties");
                    data = ToolServiceFunctionCall.handlerProperties(components, props, type, xmlConfig);
                }else if(StringUtils.equalsIgnoreCase(schemaType, "array")){
                    data = ToolServiceFunctionCall.handlerItems(components, schemaName, schema, type, xmlConfig);
                }
            }
        }
        return data;
    }

    /**
     * 解析schema配置
     *
     * @param componentsJson components配置数据
     * @return
     */
    public static Map<String, JSONObject> parseSchema(String componentsJson) {
        // Parses the components JSON on every call and returns a map from schema name to schema
        // object; empty input or no "schemas" section gives an empty map.
        Map<String, JSONObject> stringJSONObjectMap = new HashMap<>();
        if(StringUtils.isEmpty(componentsJson)){
            return new HashMap<>();
        }
        JSONObject components = JSONObject.parseObject(componentsJson);
        if(components != null && !components.isEmpty()){
            JSONObject schemas = components.getJSONObject("schemas");
            if(schemas != null && !schemas.isEmpty()){
                for (String schemaName : schemas.keySet()) {
                    stringJSONObjectMap.put(schemaName, schemas.getJSONObject(schemaName));
                }
            }
        }
        return stringJSONObjectMap;
    }

    /**
     * 解析schema对应的xml的节点名称
     *
     * @param components    components配置数据
     * @param $ref          schema表达式
     * @return
     */
    public static String parseRefXMLNode(String components, String $ref) {
        // Returns the referenced schema's xml.name, or "" when the schema or its xml block is
        // missing.
        String nodeName = "";
        String schemaName = ToolServiceFunctionCall.parseSchemaName("#/components/schemas/", $ref);
        Map<String, JSONObject> stringJSONObjectMap = parseSchema(components);
        if(stringJSONObjectMap != null && !stringJSONObjectMap.isEmpty()){
            JSONObject schema = stringJSONObjectMap.get(schemaName);
            if(schema != null){
                if(schema.containsKey("xml")){
                    nodeName = schema.getJSONObject("xml").getString("name");
                }
            }
        }
        return nodeName;
    }

    /**
     * 解析数组数据
     *
     * @param components    components配置数据
     * @param propName      schems的名称
     * @param schema        数组结构数据
     * @param contentType   数据类型
     * @Param xmlConfig     xml配置信息
     * @return
     */
    public static JSONArray handlerItems(String components, String propName,JSONObject schema, String contentType, JSONObject xmlConfig) {
        // The XML content type needs element names and wrapping, which are stored in xmlConfig
        // under propName; other content types go straight to parseItems.
        String xmlNodeName = "";
        boolean wrapped = false;
        if(StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_XML.getType())){
            // 如果数据类型是xml格式，那么需要层级结构数据
            if(schema.containsKey("xml")){
                // 如果schema存在xml表达式，wrapped取xml中的配置，包装时再解析items的节点名称
                JSONObject xml = schema.getJSONObject("xml");
                // When the schema has an xml block, wrapped comes from xml.wrapped, and only when
                // it is true is the element name taken from items.xml.name or, failing that, from
                // the schema referenced by items.$ref.
                if(xml != null){
                    if(xml.containsKey("wrapped")){
                        wrapped = xml.getBoolean("wrapped");
                    }
                    // 如果数据结构为数组并且值为true，那么它们应该被包装在一个元素内。
                    if(wrapped){
                        JSONObject itemsObj = schema.getJSONObject("items");
                        if(itemsObj.containsKey("xml")){
                            // 如果items节点存在 xml属性，那么xmlName的值为name属性值
                            JSONObject xmlObj = itemsObj.getJSONObject("xml");
                            if(xmlObj != null && xmlObj.containsKey("name")){
                                xmlNodeName = xmlObj.getString("name");
                            }
                        }else if(itemsObj.containsKey("$ref")){
                            // 如果items节点存在 $ref属性，那么xmlName的值为$ref指向的schema的name属性值
                            xmlNodeName = ToolServiceFunctionCall.parseRefXMLNode(components, itemsObj.getString("$ref"));
                        }
                    }
                }
            }else{
                // 如果items存在 $ref表达式，那么xmlName解析ref对应的schema的name属性值，wrapped固定false;
                JSONObject items = schema.getJSONObject("items");
                // Without an xml block on the array, wrapped stays false and the element name
                // comes from the schema referenced by items.$ref. E.g. items $ref to Pet with
                // xml.name "pet" gives node name "pet".
                if (items != null && items.containsKey("$ref")) {
                    xmlNodeName = ToolServiceFunctionCall.parseRefXMLNode(components, items.getString("$ref"));
                }
            }
            // xmlConfig is shared across the recursion and accumulates one entry per named array,
            // e.g. tags → {_$XML_NODE_NAME$_:"tag", _$XML_WRAPPED$_:true}; an unnamed array
            // records nothing.
            if(!StringUtils.isEmpty(propName)){
                JSONObject config = new JSONObject();
                config.put("_$XML_NODE_NAME$_", xmlNodeName);
                config.put("_$XML_WRAPPED$_", wrapped);
                xmlConfig.put(propName, config);
            }
        }
        return ToolServiceFunctionCall.parseItems(components, propName, schema, contentType, xmlConfig);
    }

    /**
     * 解析数组对象
     *
     * @param components    components配置数据
     * @param propName      schems的名称
     * @param schema        数组结构数据
     * @param contentType   数据类型
     * @Param xmlConfig     xml配置信息
     * @return
     */
    public static JSONArray parseItems(String components, String propName,JSONObject schema, String contentType, JSONObject xmlConfig) {
        // The returned array holds at most one element describing the shape of every item; an item
        // type outside the handled ones leaves it empty. The schema must have an "items" object.
        JSONObject items = schema.getJSONObject("items");
        JSONArray data = new JSONArray();
        // A $ref item resolves the named schema through getSchemaJSON, passing xmlConfig along; an
        // unknown name adds a null element.
        if(items.containsKey("$ref")){
            // 解析$ref的项，并递归调用“getSchemaJSON”方法来获取数据。
            String ref = items.getString("$ref");
            String schemaName = ToolServiceFunctionCall.parseSchemaName("#/components/schemas/", ref);
            JSON json = ToolServiceFunctionCall.getSchemaJSON(components, schemaName, contentType, xmlConfig);
            data.add(json);
        }else{
            String itemType = items.getString("type");
            // Primitive items take their description from the array schema itself, since items
            // usually carry none; e.g. {type:array, description:"ids", items:{type:integer}} gives
            // [{type:"integer", description:"ids"}].
            String desc = schema.getString("description");
            // 基于项类型处理不同的情况：
            if(StringUtils.equalsIgnoreCase(itemType, "object")){
                // 对于属性，递归调用“handlerProperties”方法以获取数据。
                JSONObject itemProps = items.getJSONObject("properties");
                // Inline object items are walked with the same xmlConfig so nested arrays still
                // record their XML hints.
                JSONObject item = ToolServiceFunctionCall.handlerProperties(components, itemProps, contentType, xmlConfig);
                data.add(item);
            }else if("array".equalsIgnoreCase(itemType)){
                // 对于嵌套数组，递归调用“handlerItems”方法以获取数据
                JSONObject itemsObj = items.getJSONObject("items");
                JSONArray array = handlerItems(components, propName, itemsObj, contentType, xmlConfig);
                data.add(array);
            }else if("integer".equalsIgnoreCase(itemType)){
                // 对于基本项，使用适当的数据类型和描述填充数据。
                JSONObject item = new JSONObject();
                item.put("type", itemType);
                item.put("description", desc);
                data.add(item);
            }else if("number".equalsIgnoreCase(itemType)){
                JSONObject item = new JSONObject();
                item.put("type", itemType);
                item.put("description", desc);
                data.add(item);
            }else if("boolean".equalsIgnoreCase(itemType)){
                JSONObject item = new JSONObject();
                item.put("type", itemType);
                item.put("description", desc);
                data.add(item);
            }else if("string".equalsIgnoreCase(itemType)){
                JSONObject item = new JSONObject();
                item.put("type", "string");
                item.put("description", desc);
                data.add(item);
            }
        }
        return data;
    }

    /**
     * 解析schema的数据，并返回对应的结构对象数据
     * @param components    components配置数据
     * @param $ref          schema的表达式
     * @return
     */
    public static JSONObject getRefSchema(String components, String $ref){
        // Returns the named schema, which is null when components exist but the name is unknown;
        // an empty or missing components set returns an empty object instead.
        String schemaName = ToolServiceFunctionCall.parseSchemaName("#/components/schemas/", $ref);
        Map<String, JSONObject> stringJSONObjectMap = parseSchema(components);
        if(stringJSONObjectMap != null && !stringJSONObjectMap.isEmpty()){
            JSONObject schema = stringJSONObjectMap.get(schemaName);
            return schema;
        }
        return new JSONObject();
    }

    /**
     * 处理对象属性
     * @param components    components配置信息
     * @param props         object属性
     * @param contentType   数据类型
     * @return
     */
    public static JSONObject handlerProperties(String components, JSONObject props, String contentType){
        // Starts with a fresh xmlConfig; nested object properties use this overload, so XML hints
        // from inside them do not reach the caller's config.
        return handlerProperties(components, props, contentType, new JSONObject());
    }

    /**
     * 处理对象属性
     * @param components    components配置信息
     * @param props         object属性
     * @param contentType   数据类型
     * @param xmlConfig     xml配置信息
     * @return
     */
    public static JSONObject handlerProperties(String components, JSONObject props, String contentType, JSONObject xmlConfig) {
        // 创建一个新的 JSONObject 数据，用于保存最终的结构化数据
        JSONObject data = new JSONObject();

        // 检查 props 是否为空，准备处理属性
        if (props != null && !props.isEmpty()) {
            // 遍历每个属性
            for (String propName : props.keySet()) {
                // Each property becomes an entry in data. Primitives become {description, type};
                // "object" and $ref properties nest their fields one level deeper under their own
                // name; arrays replace the entry with the array shape; any other type is left as
                // an empty object.
                JSONObject prop = props.getJSONObject(propName);
                String type = prop.getString("type");
                String desc = prop.getString("description");

                JSONObject propData = new JSONObject();
                data.put(propName, propData);

                // 基于属性类型的处理
                if ("string".equalsIgnoreCase(type)) {
                    propData.put("description", desc);
                    propData.put("type", "string");
                } else if ("integer".equalsIgnoreCase(type)) {
                    propData.put("description", desc);
                    propData.put("type", type);
                } else if ("number".equalsIgnoreCase(type)) {
                    propData.put("description", desc);
                    propData.put("type", type);
                } else if ("boolean".equalsIgnoreCase(type)) {
                    propData.put("description", desc);
                    propData.put("type", type);
                } else if ("object".equalsIgnoreCase(type)) {
                    // E.g. property owner of type object with field id gives data.owner =
                    // {owner:{id:{description, type:"integer"}}}, the extra level keyed by the
                    // property name.
                    JSONObject subProps = prop.getJSONObject("properties");
                    JSONObject subPropsData = handlerProperties(components, subProps, contentType);
                    propData.put(propName, subPropsData);
                } else if ("array".equalsIgnoreCase(type)) {
                    // The array shape replaces the empty propData placed above, e.g. tags of
                    // strings gives data.tags = [{type:"string", description}].
                    JSONArray array = handlerItems(components, propName, prop, contentType, xmlConfig);
                    data.put(propName, array);
                } else if (prop.containsKey("$ref")) {
                    // type is checked before $ref, so a property declaring both is handled by its
                    // type; the referenced schema's properties are walked with the caller's
                    // xmlConfig.
                    String ref = prop.getString("$ref");
                    JSONObject schema = getRefSchema(components, ref);
                    JSONObject subProps = schema.getJSONObject("properties");
                    JSONObject subPropsData = handlerProperties(components, subProps, contentType, xmlConfig);
                    propData.put(propName, subPropsData);
                }
            }
        }

        return data;
    }

    /**
     * 处理 Content-Type 为 application/json 的数据
     * @param components    components配置数据
     * @param mediaType     mediaType对象
     * @return
     */
    public static JSON handlerApplicationJSON(String components, JSONObject mediaType){
        // Resolves the body schema by $ref name or inline; both paths use the JSON content type,
        // so no XML config is collected. A media type without a schema returns null.
        JSONObject schema = mediaType.getJSONObject("schema");
        JSON data = null;
        if(schema != null){
            String $ref = schema.getString("$ref");
            if(!StringUtils.isEmpty($ref)){
                String schemaName = ToolServiceFunctionCall.parseSchemaName("#/components/schemas/", $ref);
                data = ToolServiceFunctionCall.getSchemaJSON(components, schemaName, ToolConstant.ContentType.APPLICATION_JSON.getType());
            }else{
                data = ToolServiceFunctionCall.getSchemaJSON(components, schema, ToolConstant.ContentType.APPLICATION_JSON.getType());
            }
        }
        return data;
    }

    /**
     * 处理属性结构
     *
     * @param json
     * @return
     */
    public static JSONArray handlerProps(JSON json){
        // Flattens a shape to one level: an object uses its own keys, an array uses only its first
        // element, and null or an empty array gives an empty list.
        JSONArray params = new JSONArray();
        if(json != null){
            if(json instanceof JSONObject){
                JSONObject item = (JSONObject) json;
                ToolServiceFunctionCall.handlerParameters(params, item);
            }else if(json instanceof JSONArray){
                JSONArray array = (JSONArray) json;
                if(array != null && !array.isEmpty()){
                    JSONObject item = array.getJSONObject(0);
                    ToolServiceFunctionCall.handlerParameters(params, item);
                }
            }
        }
        return params;
    }

    /**
     * 解析参数
     *
     * @param params    结果集
     * @param item      item对象
     */
    public static void handlerParameters(JSONArray params, JSONObject item){
        // Each key becomes {name, dataType}, where dataType is the simple class name of the value;
        // for shapes built by handlerProperties this is "JSONObject" or "JSONArray". A null value
        // gives an entry with no dataType.
        for (String propName : item.keySet()) {
            JSONObject data = new JSONObject();
            Object value = item.get(propName);
            data.put("name", propName);
            if(value != null){
                String typeName = value.getClass().getName();
                int length = typeName.lastIndexOf(".");
                String type = typeName.substring(length + 1);
                data.put("dataType", type);
            }
            params.add(data);
        }
    }

    /**
     * 处理 Content-Type 为 application/x-www-form-urlencoded 的数据
     * @param components    components配置数据
     * @param contentType   数据类型
     * @param mediaType     mediaType对象
     * @return
     */
    public static JSON handlerBodyURLEncodedParam(String components, String contentType,JSONObject mediaType){
        // Resolves the schema the same way as handlerApplicationJSON and flattens the top-level
        // fields into name/dataType entries; a media type without a schema returns null.
        JSONObject schema = mediaType.getJSONObject("schema");
        if(schema != null){
            // 获取schema的数据
            String $ref = schema.getString("$ref");
            if(!StringUtils.isEmpty($ref)){
                // 如果schema具备表达式，那么从从components解析出对应的对象内容
                String schemaName = ToolServiceFunctionCall.parseSchemaName("#/components/schemas/", $ref);
                JSON data = ToolServiceFunctionCall.getSchemaJSON(components, schemaName, ToolConstant.ContentType.APPLICATION_JSON.getType());
                JSONArray params = ToolServiceFunctionCall.handlerProps(data);
                return params;
            }else{
                JSON data = ToolServiceFunctionCall.getSchemaJSON(components, schema, ToolConstant.ContentType.APPLICATION_JSON.getType());
                JSONArray params = ToolServiceFunctionCall.handlerProps(data);
                return params;
            }
        }
        return null;
    }

    public static BaseResult restCall(Map<String, Object> requestParams){
        return null;
    }

    /**
     * 调用Cosmic Action
     * @param requestParams 请求参数
     * @return
     */
    public static BaseResult cosmicCall(Map<String, Object> requestParams){
        // toolId is required: a missing value becomes "null" through String.valueOf and parseLong
        // throws NumberFormatException. A missing chatSessionId is stored as the string "null".
        CosmicAction cosmicAction = new CosmicAction();
        cosmicAction.setToolId(Long.parseLong(String.valueOf(requestParams.get("toolId"))));
        String chatSessionId = String.valueOf(requestParams.get("chatSessionId"));
        cosmicAction.setChatSessionId(chatSessionId);
        Object paramsObj = requestParams.get("params");
        JSONObject toolParams = new JSONObject();
        cosmicAction.setToolParams(toolParams);
        JSONArray inputParams = new JSONArray();
        if(paramsObj != null){
            // The params object is round-tripped through JSON into a Map, so a bean or a map is
            // accepted; each entry becomes a paramName/paramValue pair as in
            // CosmicActionToolExecutor.
            Map<String, Object> params = (Map<String, Object>) JSON.parseObject(JSONObject.toJSONString(paramsObj), Map.class);
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                JSONObject param = new JSONObject();
                param.put("paramName", entry.getKey());
                param.put("paramValue", entry.getValue());
                inputParams.add(param);
            }
        }
        toolParams.put("inputParams", inputParams);
        BaseResult br = CosmicActionService.call(cosmicAction);
        // A null result is returned as is; otherwise data is narrowed to its "output" object when
        // it can be read as JSON.
        if(br != null && br.getData() != null && br.getDataAsJSONObject() != null){
            br.setData(br.getDataAsJSONObject().getJSONObject("output"));
        }

        return br;
    }

    /**
     * 校验
     * @param toolId 工具id
     * @param toolType 工具类型
     */
    private static void validateParameters(String toolId, String toolType){
        // Collects every problem before throwing, so a blank toolId and a type "foo" yield "toolId
        // cannot be null or empty; invalid searchMode: foo". The type is checked against ToolType
        // constant names after upper-casing.
        List<String> errors = new ArrayList<>();
        if(StringUtils.isBlank(toolId)){
            errors.add("toolId cannot be null or empty");
        }
        if(StringUtils.isBlank(toolType)){
            errors.add("toolType cannot be null or empty");
        }else {
            try {
                ToolConstant.ToolType.valueOf(toolType.toUpperCase());
            } catch (IllegalArgumentException e) {
                errors.add("invalid searchMode: " + toolType);
            }
        }
        if(!errors.isEmpty()){
            String errorMessage = String.join("; ", errors);
            logger.error("Parameter validation failed: {}", errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
    }

    public static BaseResult toolService(Map<String, Object> requestParams){
        logger.info("the requestParams is {}", requestParams.toString());
        // A missing type becomes the string "null", which fails validation; a missing toolId is
        // validated as "".
        Object toolId = requestParams.get("toolId");
        String type = String.valueOf(requestParams.get("type"));
        validateParameters(toolId == null? "" : String.valueOf(toolId), type);
        // Only COSMIC_ACTION is routed, to cosmicCall; every other valid type logs an error and
        // returns null.
        switch (ToolConstant.ToolType.valueOf(type.toUpperCase())){
            case COSMIC_ACTION:{
                return cosmicCall(requestParams);
            }

            default:{
                logger.error("the tool type is not the cosmic or rest");
                return null;
            }
        }
    }

    /**
     * Three-argument callback used by createFunctionArray: it receives the item, the schema's
     * properties object and the simplified param list, and fills both.
     */
    @FunctionalInterface
    interface TriConsumer<T, U, V> {
        void accept(T t, U u, V v);
    }

}
