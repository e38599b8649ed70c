/*
 * Turns an agent's prompts, processes, knowledge repos, platform OpenAPIs and configured tools
 * into function definitions for a model, and runs whichever function the model later picks. Each
 * *ToFunction method gives every capability a function name and writes two entries to the
 * session's EngineCache app cache: name -> "part&part" (for example "number&id" or
 * "operationId&toolNumber"), and "chatSessionId_name" -> skill type. functionCall reads the type
 * entry and dispatches to promptFunction, processFunction, ragFunction, openApiFunction or
 * toolFunction. Each of those reads the name entry, splits it on "&", matches it against the
 * agent's lists, calls the matching service and returns a BaseResult. The conversion methods must
 * therefore run for the same chatSessionId before functionCall. The static schema helpers flatten
 * OpenAPI request bodies and components into parameter JSON, and toolService/cosmicCall give a
 * direct entry point for platform actions.
 */
package kd.ai.gai.core.engine.agent.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.MediaType;
import kd.ai.gai.core.agent.tool.openapi.v3.models.OpenAPI;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Operation;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.service.KDDateFormatUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将智能体能力转换成函数定义，并执行对应的函数调用
 */
public class ToolService {
    /**
     * Separator between the two halves of every cached action name. The *Function methods split on
     * it and read index 0 and index 1, so a cached value without it cannot be matched.
     */
    public static final String SPLITTAG = "&";
    /**
     * Pool of characters genFunctionName draws from when it builds random function names.
     */
    public static final String CHARACTERS ="characters";
    /**
     * Two loggers are in use: this kd.bos logger for most messages, and the slf4j one below for
     * the OpenAPI parameter dumps.
     */
    private static final Log logger = LogFactory.getLog(ToolService.class);

    private static final Logger log = LoggerFactory.getLogger(ToolService.class);
    /**
     * 调用提示词原子能力
     *
     * @param chatSessionId 缓存ID
     * @param agent         智能体
     * @param action        动作
     * @param runStep       运行步骤
     * @return 基本结果
     */

    public static BaseResult promptFunction(String chatSessionId, Agent agent, AgentAction action, RunStep runStep) {
        // A null prompt list skips the loop, and the method returns null.
        List<Prompt> promptList = agent.getPromptList();
        // action.getName() is the function name the model chose. The cache maps it to
        // "promptNumber&promptId", written earlier by promtToFunction.
        String actionName = (String) (EngineCache.getAppCache(chatSessionId)).get(action.getName(), String.class);
        logger.info("actionName:{}", actionName);
        logger.info("action:{}", action.toString());
        if (promptList != null) {

            for (Prompt prompt : promptList) {

                // The split runs inside the loop, and the value must contain "&". Without it,
                // index 1 throws, and only functionCall's catch turns that into a null result.
                String promptNumber = actionName.split(SPLITTAG)[1].trim();
                String promptName = actionName.split(SPLITTAG)[0].trim();
                // Set on every prompt visited, so after a match it holds the matched prompt's
                // name. When nothing matches it holds the last prompt's name.
                runStep.setType(prompt.getName());
                // Matches by id when the second half parses as a long, otherwise by prompt number,
                // ignoring case. Example: "summary&1024" matches the prompt with id 1024, or
                // failing that the one numbered "SUMMARY".
                if ((StrUtils.isLong(promptNumber) && prompt.getId() == Long.parseLong(promptNumber)) || promptName.equalsIgnoreCase(prompt.getNumber())) {
                    GptPrompt gptPrompt = new GptPrompt();
                    gptPrompt.setPromptId(prompt.getId());
                    Map<String, Object> param = action.getInputs();
                    // With an empty input map, the GptPrompt carries only the prompt id, with no
                    // input and no variables.
                    if (param.size() > 0) {
                        String input = "";
                        if (param.get("input") == null) {
                            input = "";
                        } else {
                            // The cast requires a string "input" value; any other type throws
                            // ClassCastException.
                            input = (String) param.get("input");
                        }
                        gptPrompt.setInput(input);
                        // 除input外的参数均作为提示词变量参数

                        Map<String, String> varParam = new HashMap<>();
                        // Every key except "input" becomes a prompt variable. String.valueOf turns
                        // a null value into the text "null".
                        param.forEach((key, value) -> {
                            if (key.equals("input")) {
                                return;
                            }
                            varParam.put(key, String.valueOf(value));
                        });
                        gptPrompt.setVarParams(varParam);

                    }
                    // Synchronous call. Its result goes back unchanged to functionCall and on to
                    // the agent loop.
                    BaseResult gr = GPTPromptService.syncCall(gptPrompt,chatSessionId);
                    return gr;
                }
            }
        }
        // Reached when there is no prompt list or no prompt matched the cached name.
        return null;
    }
    /**
     * 调用流程原子能力
     *
     * @param chatSessionId 缓存ID
     * @param agent         智能体
     * @param action        动作
     * @param runStep       运行步骤
     * @return 基本结果
     */

    public static BaseResult processFunction(String chatSessionId, Agent agent, AgentAction action, RunStep runStep) {
        List<kd.ai.gai.core.domain.dto.agent.Process> processList = agent.getProcessList();
        // The cached value has the form "processNumber&processId", written by processToFunction.
        String actionName = (String) (EngineCache.getAppCache(chatSessionId)).get(action.getName(), String.class);
        logger.info("actionName:{}", actionName);
        // The whole lookup sits inside this try. A failed split, a bad cast or a service exception
        // all become a BaseResult with errCode "-1" and null data.
        try {
            if (processList != null) {
                for (kd.ai.gai.core.domain.dto.agent.Process process : processList) {
                    String processNumber = actionName.split(SPLITTAG)[1].trim();
                    String processName = actionName.split(SPLITTAG)[0].trim();
                    // Left as the name of the last process visited, which becomes the matched
                    // process's name once the match below succeeds.
                    runStep.setType(process.getName());
                    // Same id-or-number test as promptFunction: numeric second half compared with
                    // the id, first half compared case-insensitively with the process number.
                    if ((StrUtils.isLong(processNumber) && process.getId() == Long.parseLong(processNumber)) || processName.equalsIgnoreCase(process.getNumber())) {
                        Map<String, String> map = new HashMap<>(16);
                        Map<String, Object> param = action.getInputs();
                        String userInput = "";
                        // userInput stays "" for an empty map. Otherwise it is the "input" entry,
                        // which is null when that key is absent.
                        if (param.size()>0) {
                            userInput = (String) param.get("input");
                        }
                        // Every input is copied with a String cast, so a non-string value throws
                        // and ends in the "-1" result from the catch.
                        for(Map.Entry<String,Object> entry : param.entrySet() ){
                            map.put(entry.getKey(),(String) entry.getValue());
                        }

                        long st = System.currentTimeMillis();
                        // These three entries go in after the model's inputs, so they overwrite
                        // any inputs with the same keys. The process receives the session id, the
                        // run step id and a flag that it runs as a tool.
                        map.put("chatSessionId",chatSessionId);
                        map.put("system.runStepId",String.valueOf(runStep.getRunStepId()));
                        map.put("asTool",String.valueOf(true));

                        // The session's flow context is needed only to push the status message
                        // below to the client.
                        Context context = FlowCacheData.getContext(chatSessionId);
                        // Builds an IN_PROGRESS run-step message and pushes it before the process
                        // starts, so the client can show the step while the synchronous call runs.
                        RunStepMessage runStepMessage = new RunStepMessage();
                        // stepType is the matched process's name, set on runStep a few lines
                        // above.
                        String stepType = runStep.getType();
                        runStepMessage.setId(chatSessionId);
                        runStepMessage.setStepType(stepType);
                        runStepMessage.setStepTypeName(stepType);
                        runStepMessage.setRunId(StrUtils.longAsString(runStep.getRunId()));
                        runStepMessage.setRunStepId(StrUtils.longAsString(runStep.getRunStepId()));
                        runStepMessage.setTaskId(StrUtils.longAsString(runStep.getRunId()));
                        runStepMessage.setType(ChatMessageTypeEnum.RUNSTEP.getId());
                        runStepMessage.setStream(false);
                        runStepMessage.setId(chatSessionId);
                        runStepMessage.setStepStatus(RunStepStatusEnum.IN_PROGRESS.getId());
                        runStepMessage.setAgentSkillType(AgentSkillTypeEnum.PROCESS.getId());

                        PushMsgService.pushResult(context, ResultActionType.runStepChat.name(), runStepMessage);
                        // Runs the process synchronously by id, with the user input and the full
                        // parameter map built above.
                        Result result = ProcessHelper.agentCallProcess(process.getId(), userInput,map);

                        long et = System.currentTimeMillis();
                        logger.info("ProcessSyncCall end: {}, cost:{} ms, result:{}",
                                KDDateFormatUtils.getDateTimeFormat().format(new Date(et)),
                                et - st,
                                JSONObject.toJSONString(result));

                        // Three outcomes. Errors.OK returns the data with the OK code and message.
                        // The code "cancell" keeps the data and passes that code through. Anything
                        // else returns errCode "-1" with no data and no message.
                        if (result.getErrorCode().equals(Errors.OK)) {
                            BaseResult br = new BaseResult(result.getData());
                            br.setErrCode(result.getErrorCode().getCode());
                            br.setErrMsg(result.getErrorCode().getMessage());
                            return br;
                        }else if(result.getErrorCode().getCode().equals("cancell")){
                            BaseResult br = new BaseResult(result.getData());
                            br.setErrCode("cancell");
                            br.setErrMsg(result.getErrorCode().getMessage());
                            return br;
                        }else{
                            logger.error("processFunction error");
                            BaseResult br =new BaseResult();
                            br.setErrCode("-1");
                            br.setData(null);
                            return br;
                        }
                    }
                }
            }
            // No process list, or no process matched the cached name.
            return null;
        }catch(Exception e){
            logger.error("processFunction error:{}",e.getMessage());
            BaseResult br =new BaseResult();
            br.setErrCode("-1");
            br.setData(null);
            return br;
        }
    }
    /**
     * 生成函数名
     * @param length 长度
     * @return 功能名
     */
    public static String genFunctionName(int length) {
        // The capacity argument only sizes the buffer. The result is the 5-character "func_"
        // prefix plus `length` random characters, so genFunctionName(8) yields a 13-character
        // name.
        StringBuilder functionName = new StringBuilder(length);
        String preName ="func_" ;
        // 以固定前缀开头
        functionName.append(preName);
        // A fresh SecureRandom per call picks each character independently from CHARACTERS.
        SecureRandom random = new SecureRandom();

        for (int i = 0; i < length; i++) {
            int index = random.nextInt(CHARACTERS.length());
            functionName.append(CHARACTERS.charAt(index));
        }

        if (Character.isDigit(functionName.charAt(0))) {
            functionName.setCharAt(0, CHARACTERS.charAt(random.nextInt(26) + 26)); // Replace with a letter
        }

        return functionName.toString();
    }

    /**
     * 函数调用
     *
     * @param chatSessionId 缓存ID
     * @param agent         智能体
     * @param action        动作
     * @param runStep       运行步骤
     * @return 基本结果
     */
    public static BaseResult functionCall(String chatSessionId, Agent agent, AgentAction action, RunStep runStep) {
        try {
            // The type key is chatSessionId + "_" + function name. Example: session "s1" and
            // function "func_ab12cd34" look up "s1_func_ab12cd34", stored by the *ToFunction
            // methods.
            String toolType = (String) (EngineCache.getAppCache(chatSessionId)).get(String.format("%s%s%s",chatSessionId,"_",action.getName()), String.class);
            // Recorded on the run step before dispatch, so the step keeps its skill type even when
            // the call fails.
            runStep.setAgentSkillType(toolType);
            logger.info("action:{}", action.toString());
            // Upper-cased with Locale.ENGLISH so the enum lookup does not depend on the server
            // locale. An unknown type throws IllegalArgumentException and a missing one throws
            // NullPointerException; the catch below handles both.
            switch (AgentSkillTypeEnum.valueOf(toolType.toUpperCase(Locale.ENGLISH))) {
               case TOOL:
                return toolFunction(chatSessionId, agent, action, runStep);
               case PROMPT:
                return promptFunction(chatSessionId, agent, action, runStep);
               case RAG:
                return ragFunction(chatSessionId, agent, action, runStep);
               case PROCESS:
                return processFunction(chatSessionId, agent, action,runStep);
               case OPENAPI:
                return openApiFunction(chatSessionId, agent, action,runStep);
               // A valid skill type that has no handler here yields null.
               default:
                return null;
            }
        } catch (Exception e) {
            // Every exception from the handlers ends here. It is logged with a localized message
            // and reported as a null result, not rethrown.
            logger.error(ResManager.loadKDString("调用工具失败:{}", "GaiAgentReact_12", "ai-gai-core", new Object[0]) ,e.getMessage());
            return null;
        }
    }
    /**
     * 调用粗粒度openapi
     *
     * @param chatSessionId 缓存ID
     * @param agent         智能体
     * @param action        动作
     * @return 基本结果
     */
    public static BaseResult openApiFunction(String chatSessionId, Agent agent, AgentAction action,  RunStep runStep) {
        List<OpenApi> openApiList = agent.getOpenApiList();
        // The cached value has the form "openApiNumber&apiId", written by openApiToFunction.
        String actionName = (String) (EngineCache.getAppCache(chatSessionId)).get(action.getName(), String.class);
        logger.info("actionName:{},action:{}", actionName, action.toString());
        if (openApiList != null) {
            for (OpenApi openApi : openApiList) {
                String openApiNumber = actionName.split(SPLITTAG)[1].trim();
                String openApiName = actionName.split(SPLITTAG)[0].trim();
                runStep.setType(openApi.getName());
                // Unlike prompts and processes, the fallback compares the first half with the
                // API's name rather than its number.
                if ((StrUtils.isLong(openApiNumber) && openApi.getId() == Long.parseLong(openApiNumber)) || openApiName.equalsIgnoreCase(openApi.getName())) {
                    Map<String, Object> param = action.getInputs();
                    // A null input map is replaced. Otherwise the action's own map is modified by
                    // the puts below.
                    if (param == null) {
                        param = new HashMap<>();
                    }
                    // Adds a default page size of 10 only when the model supplied none. Example:
                    // inputs {"number":"A1"} are sent as {"number":"A1","pageSize":10,...}.
                    if(!param.containsKey("pageSize")){
                        param.put("pageSize",10);
                    }
                    log.info("openApiFunction data:{}",JSONObject.toJSONString(param.get("data")));
                    // Always overwrites any "optionvariables" from the model with these three
                    // string flags before the call.
                    param.put("optionvariables", ImmutableMap.builder()
                            .put("mutex_ignoremodify","true" )
                            .put("isStrict", "false")
                            .put("ignoreValidation","true")
                            .build());

                    log.info("openApiFunction param:{}",JSONObject.toJSONString(param));
                    // The call is made with an empty header map.
                    Map<String, String> header =  new HashMap<>(0);

                    CosmicOpenAPI api = new CosmicOpenAPI(openApi.getId(),param,header);
                    long start = System.currentTimeMillis();
                    // Invokes the platform OpenAPI by id, with the adjusted parameter map as the
                    // request.
                    OpenApiResult result = CosmicOpenAPIService.getService().call(api);

                    // Non-null data is serialized to a JSON string and null data becomes "". The
                    // error code and message are copied from the OpenAPI result.
                    BaseResult br =new BaseResult(result.getData()!=null?JSONObject.toJSONString(result.getData()):"");
                    br.setErrCode(result.getErrorCode());
                    br.setErrMsg(result.getMessage());

                    long end = System.currentTimeMillis();
                    // Records a trace entry with the request map, the whole serialized result and
                    // the start and end timestamps.
                    TraceUtil.saveAgentCallToolLog(chatSessionId,runStep.getRunId(),openApi.getId(),openApi.getName(),
                            JSONObject.toJSONString(param),JSONObject.toJSONString(result),start,end);
                    return br;
                }
            }
     }
        // No OpenAPI list, or no entry matched.
        return null;
    }
    /**
     * 调用工具
     *
     * @param chatSessionId 缓存ID
     * @param agent         智能体
     * @param action        动作
     * @return 基本结果
     */
    public static BaseResult toolFunction(String chatSessionId, Agent agent, AgentAction action,  RunStep runStep) {
      List<Tool> toolList = agent.getToolList();
      // The cached value is "operationId&toolNumber" for swagger, RESTful and MCP tools,
      // "apiId&toolNumber" for INTERNAL_MCP and "name&toolNumber" for COSMIC_ACTION, all written
      // by toolToFunction.
      String actionName = (String) (EngineCache.getAppCache(chatSessionId)).get(action.getName(), String.class);
      String[] splits = actionName.split(SPLITTAG);
      logger.info("toolFunction actionName:{}, toolList:{}", actionName,JSONObject.toJSONString(toolList));
      // 0 sends inputs as name/value parameters and 1 sends them as a JSON request body. It starts
      // at 0 and is set to 1 only when a POST operation is found.
      int flag = 0;
      // A null tool list returns null before any split is examined.
      if (toolList == null) {
         return null;
     }
      for (Tool tool : toolList) {
          String name = tool.getName();
          runStep.setType(name);
          String type = tool.getType();
          String toolNumber = "";
          String operationId = "";
          String operationName = "";
          // With two parts, the operation id is the first half and the tool number the second.
          // Otherwise the whole cached value is taken as the tool number and operationId stays "".
          // Example: "queryOrder&T001" gives operationId "queryOrder" and toolNumber "T001".
          if(splits.length == 2){
             toolNumber = actionName.split(SPLITTAG)[1].trim();
             operationId = actionName.split(SPLITTAG)[0].trim();
             logger.info("toolNumber:{},operationId:{},operationName{},name{}",toolNumber,operationId,operationName,name);
         }else{
             toolNumber = actionName;
         }
          logger.info("action:{},toolNumber:{},operationId:{}", action.getName(), toolNumber, operationId);

          // The outer match on tool number is case-sensitive. Only the matching tool goes on to
          // build a request, and the method returns from inside this block.
          if (toolNumber.equals(tool.getNumber())) {
              // Rescans the tool list for the entry with the same id and number, to read the
              // operation chosen in its "selected" JSON.
              List<Tool> toolDos = agent.getToolList();

              for(Tool toolDo:toolDos){

                  if(toolDo.getId()==tool.getId()&&toolNumber.equalsIgnoreCase(toolDo.getNumber())){
                      JSONObject jsonObject = JSON.parseObject(toolDo.getSelected());
                      if (null != jsonObject && jsonObject.size() > 0) {
                          for (String key : jsonObject.keySet()) {
                              if (key.equals("operations")) {
                                  String operationIds = jsonObject.getString("operations");
                                  boolean opernationIds = operationIds != null && operationIds.length() > 0;
                                  // When the selected "operations" equals the operation id,
                                  // ignoring case, the step type becomes "toolName|operationName".
                                  // The break leaves only the key loop.
                                  if (opernationIds && operationIds.equalsIgnoreCase(operationId)) {
                                      operationName = jsonObject.getString("operationName");
                                      runStep.setType(name +"|" + operationName);
                                      break;
                                  }
                              }
                          }
                      }
                  }
              }

              // The model's arguments. The branches below iterate this map directly.
              Map<String, Object> params = action.getInputs();

              // Swagger-described third-party and platform OpenAPI tools share this branch. The
              // HTTP method comes from the tool's swaggerSchema.
              if (StringUtils.equalsIgnoreCase(type, ToolConstant.ToolType.THIRD_OPENAPI.getType())
                      || StringUtils.equalsIgnoreCase(type, ToolConstant.ToolType.COSMIC_OPENAPI.getType())) {
                  /**
                   * 工具类型为THIRD_OPENAPI或COSMIC_OPENAPI
                   */
                  JSONObject congfitTag = tool.getConfigTag();
                  String swagger = congfitTag.getString("swaggerSchema");
                  // When the schema cannot be parsed into an OpenAPI object, the path scan is
                  // skipped and flag stays 0.
                  OpenAPI openAPI = OpenAPIUtils.parserSwaggerConfig(swagger);
                  if (null != openAPI) {
                      Map<String, Path> pathMap = openAPI.getPaths();
                      if (null != pathMap) {
                          //设置方法
                          Iterator<Map.Entry<String, Path>> pathIterator = pathMap.entrySet().iterator();
                          // Scans paths until it finds the operation id. A GET match keeps flag at
                          // 0 and a POST match sets it to 1; the first match ends the scan, and
                          // the GET operation is checked before the POST one on each path.
                          while (pathIterator.hasNext()) {
                              Map.Entry<String, Path> entry = pathIterator.next();
                              //path  map值
                              // key=> /openapi/invoke
                              // value => Path
                              Path path = entry.getValue();
                              if(path == null){
                                  continue;
                              }
                              //path 包含method和operation
                              Operation getOp = path.getGet();
                              if (null != getOp && getOp.getOperationId().equals(operationId)) {
                                  flag = 0;
                                  break;
                              }
                              Operation postOp = path.getPost();
                              if (null != postOp && postOp.getOperationId().equals(operationId)) {
                                  flag = 1;
                                  break;
                              }
                          }
                      }
                  }
                  ThirdOpenAPI api = new ThirdOpenAPI();
                  JSONObject body = new JSONObject();
                  JSONArray getParameters = new JSONArray();
                  // Every input goes both into a JSON body and into a {name,value} list. Only one
                  // of the two is sent, depending on flag.
                  for (Map.Entry<String, Object> entry : params.entrySet()) {
                      body.put(entry.getKey(), entry.getValue());
                      JSONObject json = new JSONObject();
                      json.put("name", entry.getKey());
                      json.put("value", entry.getValue());
                      getParameters.add(json);
                  }
                  // The "parameters" array is attached before it is filled; it is the same object,
                  // so the later addAll shows in toolParams. Example: inputs {"city":"A"} give
                  // parameters [{"name":"city","value":"A"}] for GET, or an empty parameters array
                  // plus requestBody {"contentType":"application/json","body":"{\"city\":\"A\"}"}
                  // for POST.
                  JSONObject toolParams = new JSONObject();
                  toolParams.put("operationId", operationId);
                  JSONArray parameters = new JSONArray();
                  toolParams.put("parameters", parameters);
                  if (flag == 1) {
                      JSONObject requestBody = new JSONObject();
                      requestBody.put("contentType", "application/json");
                      requestBody.put("body", JSONObject.toJSONString(body));
                      toolParams.put("requestBody", requestBody);
                  } else {
                      parameters.addAll(getParameters);
                  }
                  api.setToolParams(toolParams);
                  api.setToolId(tool.getId());
                  api.setChatSessionId(chatSessionId);
                  api.setRunId(runStep.getRunId());
                  logger.info("tool function api:{}", JSONObject.toJSONString(api));
                  long start = System.currentTimeMillis();
                  // The service receives the tool id, session, run id and the toolParams built
                  // above.
                  BaseResult result = OpenAPIService.getService().call(api);
                  long end = System.currentTimeMillis();
                  String output = "";
                  // When the result data is a JSON object, the data is replaced by its "output"
                  // string. Otherwise output stays "", and that is what the trace records.
                  if (null != result && null != result.getData() && null != result.getDataAsJSONObject()) {
                      output = result.getDataAsJSONObject().getString("output");
                      result.setData(output);
                  }
                  TraceUtil.saveAgentCallToolLog(chatSessionId, runStep.getRunId(), tool.getId(), tool.getName(),
                          JSONObject.toJSONString(toolParams), output, start, end);
                  return result;
              }
              /**
               * 如果工具的类型是RESTFUL_API
               */
              else if (StringUtils.equalsIgnoreCase(type, ToolConstant.ToolType.RESTFUL_API.getType())) {
                  JSONObject congfitTag = tool.getConfigTag();
                  // Reads every operation in the tool's configTag; the empty array passes no
                  // operation filter.
                  Map<String, OperationParam> operationParamMap = OpenAPIUtils.parserRestfulOperationParam(congfitTag, new String[0]);
                  /**
                   * RESTFULAPI的特有属性字段
                   */
                  OperationParam operationParam = operationParamMap.get(operationId);
                  operationParam.getParameters();

                  // Only a "post" method, in any case, switches to a JSON body. Every other method
                  // sends inputs as name/value parameters.
                  if(operationParam.getMethod().equalsIgnoreCase("post")){
                      flag = 1;
                  }

                  RestfulAPI api = new RestfulAPI();
                  JSONObject body = new JSONObject();
                  JSONArray getParameters = new JSONArray();
                  for (Map.Entry<String, Object> entry : params.entrySet()) {
                      body.put(entry.getKey(), entry.getValue());
                      JSONObject json = new JSONObject();
                      json.put("name", entry.getKey());
                      json.put("value", entry.getValue());
                      getParameters.add(json);
                  }
                  //请求参数分为 get 和post 两种方式
                  JSONObject toolParams = new JSONObject();
                  toolParams.put("operationId", operationId);
                  JSONArray parameters = new JSONArray();
                  toolParams.put("parameters", parameters);
                  if (flag == 1) {
                      JSONObject requestBody = new JSONObject();
                      requestBody.put("contentType", "application/json");
                      requestBody.put("body", JSONObject.toJSONString(body));
                      toolParams.put("requestBody", requestBody);
                  } else {
                      parameters.addAll(getParameters);
                  }
                  api.setToolParams(toolParams);
                  api.setToolId(tool.getId());
                  api.setChatSessionId(chatSessionId);
                  api.setRunId(runStep.getRunId());
                  logger.info("tool function api:{}", JSONObject.toJSONString(api));
                  long start = System.currentTimeMillis();
                  // The RESTful result is returned as is, without the "output" unwrapping the
                  // OpenAPI branch applies, and its raw data is traced.
                  BaseResult result = RestfulAPIService.getService().call(api);
                  long end = System.currentTimeMillis();
                  TraceUtil.saveAgentCallToolLog(chatSessionId, runStep.getRunId(), tool.getId(), tool.getName(),
                          JSONObject.toJSONString(toolParams), JSONObject.toJSONString(result.getData()), start, end);
                  return result;
              }
              /**
               * 如果是MCP协议
               */
              else if (StringUtils.equalsIgnoreCase(type, ToolConstant.ToolType.MCP_TOOL.getType())){
                  JSONObject congfitTag = tool.getConfigTag();
                  MCPTool mcpTool = new MCPTool();
                  JSONObject toolParams = new JSONObject();
                  toolParams.put("operationId", operationId);
                  toolParams.put("parameters", params);
                  mcpTool.setToolId(tool.getId());
                  mcpTool.setToolParams(toolParams);
                  mcpTool.setChatSessionId(chatSessionId);
                  mcpTool.setRunId(runStep.getRunId());
                  logger.info("mcp operationId:{}",operationId);
                  logger.info("tool function api.mcpTool:{}, configTag:{}", JSONObject.toJSONString(mcpTool),JSONObject.toJSONString(congfitTag));
                  long start = System.currentTimeMillis();
                  // The tool's whole configTag goes to the MCP service as a JSON string, next to
                  // the call description.
                  BaseResult result = MCPService.getService().callApi(congfitTag.toJSONString(),mcpTool);
                  logger.info("mcp toolCallResult:{}",JSONObject.toJSONString(result));
                  long end= System.currentTimeMillis();
                  TraceUtil.saveAgentCallToolLog(chatSessionId,runStep.getRunId(),tool.getId(),tool.getName(),
                          JSONObject.toJSONString(toolParams),
                          JSONObject.toJSONString(result.getData()),start,end);
                  return result;
            }
              /***
               * 平台OpenAPI包装成的工具
               */
              else if (StringUtils.equalsIgnoreCase(type, ToolConstant.ToolType.INTERNAL_MCP.getType())) {
                  logger.info("actionName:{},action:{}", actionName, action.toString());
                  // 确保解析的是openapiId，而不是toolId。此处的operationId是openapiId
                  Long apiId = Long.parseLong(operationId);
                  // The API info is loaded only for its name, which labels the run step and the
                  // trace entry.
                  CosmicOpenAPIInfo openApi = CosmicOpenAPIUtils.parserCosmicOpenAPIInfo(apiId);
                  runStep.setType(openApi.getName());
                  // From here on the steps match openApiFunction: a page size of 10 when none is
                  // given, a fixed optionvariables map and empty headers. The API id comes from
                  // the cached name instead of the agent's OpenAPI list.
                  Map<String, Object> param = action.getInputs();
                  if (param == null) {
                      param = new HashMap<>();
                  }
                  if(!param.containsKey("pageSize")){
                      param.put("pageSize",10);
                  }
                  log.info("openApiFunction data:{}",JSONObject.toJSONString(param.get("data")));
                  param.put("optionvariables", ImmutableMap.builder()
                          .put("mutex_ignoremodify","true" )
                          .put("isStrict", "false")
                          .put("ignoreValidation","true")
                          .build());

                  log.info("openApiFunction param:{}",JSONObject.toJSONString(param));
                  Map<String, String> header =  new HashMap<>(0);

                  CosmicOpenAPI api = new CosmicOpenAPI(apiId,param,header);
                  long start = System.currentTimeMillis();
                  OpenApiResult result = CosmicOpenAPIService.getService().call(api);

                  BaseResult br =new BaseResult(result.getData()!=null?JSONObject.toJSONString(result.getData()):"");
                  br.setErrCode(result.getErrorCode());
                  br.setErrMsg(result.getMessage());

                  long end = System.currentTimeMillis();
                  // Traced under the API id and name rather than the tool's, with the request map
                  // and the whole serialized result.
                  TraceUtil.saveAgentCallToolLog(chatSessionId,runStep.getRunId(),apiId,openApi.getName(),
                          JSONObject.toJSONString(param),JSONObject.toJSONString(result),start,end);
                  return br;
              }
              /**
               * 平台原子能力Action
               */
              else if (StringUtils.equalsIgnoreCase(type, ToolConstant.ToolType.COSMIC_ACTION.getType())){
                  CosmicAction cosmicAction = new CosmicAction();
                  cosmicAction.setToolId(tool.getId());
                  cosmicAction.setChatSessionId(chatSessionId);
                  JSONObject toolParams = new JSONObject();
                  // toolParams is attached before inputParams is added; it is the same object, so
                  // the action still sees the list.
                  cosmicAction.setToolParams(toolParams);
                  cosmicAction.setRunId(runStep.getRunId());
                  cosmicAction.setRunStepId(runStep.getRunStepId());
                  JSONArray inputParams = new JSONArray();
                  for(Map.Entry<String,Object> entry : params.entrySet() ){
                      JSONObject param = new JSONObject();
                      param.put("paramName",entry.getKey());
                      param.put("paramValue",entry.getValue());
                      inputParams.add(param);
                  }
                  toolParams.put("inputParams",inputParams);

                  long start = System.currentTimeMillis();
                  BaseResult br = CosmicActionService.call(cosmicAction);
                  long end = System.currentTimeMillis();
                  JSONObject output = null;
                  // Like cosmicCall, this unwraps the "output" JSON object from the action result.
                  // Output stays null, and is traced as null, when the data is not JSON.
                  if (null != br && null != br.getData() && null != br.getDataAsJSONObject()) {
                      output = br.getDataAsJSONObject().getJSONObject("output");
                      br.setData(output);
                  }
                  TraceUtil.saveAgentCallToolLog(chatSessionId, runStep.getRunId(), tool.getId(), tool.getName(),
                          JSONObject.toJSONString(toolParams), JSONObject.toJSONString(output), start, end);
                  return br;
              }
          }
      }
      // No tool with the cached tool number; a tool number that matches but has an unhandled type
      // also ends here.
      return null;
  }

    /**
     * Runs a knowledge-base search for the repo whose "repoNumber&repoId" entry, written by
     * ragToFunction, is cached under the model's function name.
     */
    public static BaseResult ragFunction(String chatSessionId, Agent agent, AgentAction action, RunStep runStep) {
        List<Repo> repoList = agent.getRepoList();
        String actionName = (String) (EngineCache.getAppCache(chatSessionId)).get(action.getName(), String.class);
        logger.info("actionName:{}", actionName);
        if (repoList != null) {
            for (Repo repo : repoList) {
                String ragNumber = actionName.split(SPLITTAG)[1].trim();
                String name = actionName.split(SPLITTAG)[0].trim();
                ragNumber = actionName.split(SPLITTAG)[1].trim();
                name = actionName.split(SPLITTAG)[0].trim();
                runStep.setType(repo.getName());
                logger.info("ragNumber:{},repo.getId:{},name:{},getNumber:{}", ragNumber, repo.getId(), name, repo.getNumber());
                // Same id-or-number match as the other handlers. The number compared here is the
                // repo number.
                if ((StrUtils.isLong(ragNumber) && repo.getId() == Long.parseLong(ragNumber)) || name.equalsIgnoreCase(repo.getNumber())) {
                    Map<String, Object> params = action.getInputs();
                    AgentCommonService agentCommonService = new AgentCommonService();
                    //默认TOP_K为10个
                    List<Long> repos = new ArrayList<>(2);
                    repos.add(Long.parseLong(ragNumber));
                    // Requires a "text" argument, as declared by ragToFunction; a missing key
                    // throws, and functionCall returns null. The retrieval returns at most 10
                    // results.
                    List<String> retrievalResult = agentCommonService.retrive(repos, params.get("text").toString(), 10);
                    // The list of retrieved passages becomes the result data.
                    return new BaseResult(retrievalResult);
                }
            }
        }
        return null;
    }

    /**
     * 流程原子能力转换成函数json
     * @param chatSessionId 用于缓存
     * @param processList 流程原子能力列表
     * @param functionTools 转换成的函数json
     * @return 能力原子名称列表json
     */
    public static JSONArray processToFunction(String chatSessionId,List<kd.ai.gai.core.domain.dto.agent.Process> processList,JSONArray functionTools){
        // 流程原子能力名
        JSONArray prmptArray = new JSONArray();
        if (processList != null) {
            for(kd.ai.gai.core.domain.dto.agent.Process process : processList) {
                String name = process.getName();
                String flowBase64Str = process.getFflow();
                // The process definition is stored as a Base64 string. It is decoded only to read
                // the start node's input variables, which become the function parameters.
                Flow flow = JsonUtil.fromBase64String(flowBase64Str);
                List<Var> vars = flow.getStart().getInputVars();
                Long id = process.getId();
                String desc = process.getDescription();
                JSONObject processJo = new JSONObject();
                // The summary object is added before it is filled in; later puts still show
                // because the array holds the same object.
                prmptArray.add(processJo);
                // Cached as "processNumber&processId". Example: number "P001" and id 42 give
                // "P001&42", which processFunction splits back.
                String functionName = process.getNumber()+"&"+id;
                JSONObject functionToolJo = new JSONObject();
                String function = "";
                // With a functionTools array, each process gets a random "func_" name and a
                // function definition appended to that array. With null, the process name is used
                // and only the summary array is produced.
                if(functionTools != null){
                    functionTools.add(functionToolJo);
                    function = genFunctionName(8);
                }else{
                    function = name;
                }
              (EngineCache.getAppCache(chatSessionId)).put(function, functionName);
                (EngineCache.getAppCache(chatSessionId)).put(String.format("%s%s%s",chatSessionId,"_",function), AgentSkillTypeEnum.PROCESS.getId());
                processJo.put("name",function);
                // An empty or missing description falls back to the process name, both in the
                // summary and in the function description.
                if(desc == null || desc.length() == 0){
                    desc = name;
                }
                processJo.put("desc",desc);

                JSONArray paramJsonArray = new JSONArray();
                processJo.put("param",paramJsonArray);

                functionToolJo.put("name",function);
                functionToolJo.put("description",desc);
                JSONObject properties = new JSONObject();

                JSONObject functionPrameters = new JSONObject();
                functionPrameters.put("type","object");
                functionToolJo.put("parameters",functionPrameters);
                functionPrameters.put("properties",properties);

                for(Var var : vars){
                    // System variables are hidden from the model except "system.user_input". That
                    // one is exposed as "input", the key processFunction reads as the user input.
                    if(var.getName().startsWith("system") && !var.getName().equals("system.user_input")) {
                        continue;
                    }
                    if(var.getName().equals("system.user_input")){
                        var.setName("input");
                    }
                    // Each property value wraps the definition under the variable name again.
                    // Example: a string variable "city" gives properties
                    // {"city":{"city":{"type":"string","desc":...}}}, and the same wrapper goes
                    // into the summary's param list.
                    JSONObject param = new JSONObject();
                    param.put("type",var.getType());
                    param.put("desc",var.getDesc());
                    JSONObject paramStr = new JSONObject();
                    paramStr.put(var.getName(),param);
                    properties.put(var.getName(),paramStr);
                    paramJsonArray.add(paramStr);
                }
            }
        }
        // The summary array holds one {name, desc, param} object per process, in list order.
        return prmptArray;
    }

    /**
     * Builds function definitions for prompts in the same way as processToFunction, caching
     * "promptNumber&promptId" with the PROMPT type so functionCall routes to promptFunction.
     */
    public static JSONArray promtToFunction(String chatSessionId,List<Prompt> promptList,JSONArray functionTools){
        // 提示词原子能力名
        JSONArray prmptArray = new JSONArray();
        if (promptList != null) {
            for(Prompt prompt : promptList) {
                String name = prompt.getName();
                Long id = prompt.getId();
                String desc = prompt.getDescription();
                JSONObject promptJo = new JSONObject();
                prmptArray.add(promptJo);
                // Example: prompt number "summary" with id 1024 is cached as "summary&1024".
                String functionName = prompt.getNumber()+"&"+id;
                JSONObject functionToolJo = new JSONObject();
                String function = "";
                if(functionTools != null){
                    functionTools.add(functionToolJo);
                    function = genFunctionName(8);
                }else{
                    function = name;
                }
                (EngineCache.getAppCache(chatSessionId)).put(function, functionName);
                (EngineCache.getAppCache(chatSessionId)).put(String.format("%s%s%s",chatSessionId,"_",function), AgentSkillTypeEnum.PROMPT.getId());
                promptJo.put("name",function);
                if(desc == null || desc.length() == 0){
                    desc = name;
                }
                promptJo.put("desc",desc);

                JSONArray paramJsonArray = new JSONArray();
                promptJo.put("param",paramJsonArray);

                functionToolJo.put("name",function);
                functionToolJo.put("description",desc);
                JSONObject properties = new JSONObject();

                JSONObject functionPrameters = new JSONObject();
                functionPrameters.put("type","object");
                functionToolJo.put("parameters",functionPrameters);
                functionPrameters.put("properties",properties);

                // Each prompt variable becomes one parameter. The prompt must have a variable
                // list, because the loop does not check for null.
                List<VarParam> varParams = prompt.getVarParams();
                for(VarParam varParam : varParams){
                    JSONObject param = new JSONObject();
                    String type = varParam.getType();
                    // Only the exact type "String" is lowered to the JSON Schema name "string".
                    // Other types are passed through as stored.
                    if(type.equals("String")){
                        type = "string";
                    }
                    param.put("type",type);
                    param.put("desc",varParam.getName());
                    JSONObject paramStr = new JSONObject();
                    paramStr.put(varParam.getKey(),param);
                    // 为了避免出现两个input参数，这里如果提示词中有input参数，则跳过。
                    if ("input".equals(varParam.getKey())) {
                        continue;
                    }
                    paramJsonArray.add(paramStr);
                    // Unlike process parameters, prompt variables map their key straight to {type,
                    // desc} in properties.
                    properties.put(varParam.getKey(),param);
                }
                // Every prompt gets an "input" string parameter that asks the model for the user's
                // need drawn from the conversation. promptFunction passes it as the prompt input.
                JSONObject param = new JSONObject();
                param.put("type","string");
                param.put("desc", ResManager.loadKDString("基于会话记录识别的用户需求", "GaiAgentReact_14", "ai-gai-core", new Object[0]));
                JSONObject paramStr = new JSONObject();
                paramStr.put("input",param);

                // Here the property value is the wrapper {"input":{...}} rather than the bare
                // definition.
                properties.put("input",paramStr);
                paramJsonArray.add(paramStr);
            }

        }
        return prmptArray;
    }

    public static JSONArray ragToFunction(String chatSessionId,List<Repo> repoList,JSONArray functionTools){

        JSONArray repos = new JSONArray();
        if (repoList != null) {
            for(Repo repo : repoList) {
                JSONObject repoJo = new JSONObject();
                Long repoId = repo.getId();
                String name = repo.getNumber();
                // Cached as "repoNumber&repoId", which ragFunction splits, searching by the id
                // half.
                String functionName = repo.getNumber()+"&"+repoId;
                JSONObject functionToolJo = new JSONObject();
                // This name is replaced on both branches below: by a new random name when
                // functionTools is given, or by the repo number when it is null.
                String function = genFunctionName(8);
                if(functionTools != null){

                    functionTools.add(functionToolJo);
                    function = genFunctionName(8);
                }else{
                    function = name;
                }
                (EngineCache.getAppCache(chatSessionId)).put(function, functionName);
                (EngineCache.getAppCache(chatSessionId)).put(String.format("%s%s%s",chatSessionId,"_",function), AgentSkillTypeEnum.RAG.getId());
                repoJo.put("name",function);

                String desc = repo.getDescription();
                if(desc == null || desc.length() == 0){
                    desc = name;
                }
                repoJo.put("desc",desc);

                functionToolJo.put("name",function);
                functionToolJo.put("description",desc);
                JSONObject properties = new JSONObject();

                JSONObject functionPrameters = new JSONObject();
                functionPrameters.put("type","object");
                functionToolJo.put("parameters",functionPrameters);
                functionPrameters.put("properties",properties);

                // Each repo exposes one parameter, "text", the content to search for; ragFunction
                // reads that key.
                JSONArray param = new JSONArray();
                repoJo.put("param",param);
                JSONObject paramJson = new JSONObject();

                param.add(paramJson);
                JSONObject textVar = new JSONObject();
                paramJson.put("text",textVar);
                textVar.put("desc", ResManager.loadKDString("需要检索的内容", "GaiAgentReact_15", "ai-gai-core", new Object[0]));
                textVar.put("type","string");
                repos.add(repoJo);

                // The property value is the wrapper {"text":{desc,type}} shared with the summary's
                // param list.
                properties.put("text",paramJson);
            }
        }
        return repos;
    }

    public static JSONArray openApiToFunction(String chatSessionId,List<OpenApi> openApiList,JSONArray functionTools){
        // OPENAPI  原子能力名
        JSONArray openApis = new JSONArray();
        // A null list returns an empty array, not null.
        if (openApiList == null) {
            return openApis;
        }
        for(OpenApi openApi : openApiList) {
            Long apiId= openApi.getId();
            // Loads the platform API's request parameter tree, headers and name by id. Each API
            // costs one lookup per conversion.
            CosmicOpenAPIInfo info = CosmicOpenAPIUtils.parserCosmicOpenAPIInfo(apiId);
            List<CosmicOpenAPIParam> params = info.getRequest();
            List<Map<String,String>> headers =  info.getHeaders();

            JSONArray paramArray = new JSONArray();

            JSONObject functionToolJo = new JSONObject();
            String function = "";
            // With functionTools the name is random; otherwise it is the API's name from the
            // loaded info.
            if(functionTools != null) {
                function = genFunctionName(8);
                functionTools.add(functionToolJo);
            }else{
                function = info.getName();
            }

            // Cached as "openApiNumber&apiId" with the OPENAPI type, which functionCall routes to
            // openApiFunction.
            String functionName = openApi.getNumber()+"&"+apiId;
            (EngineCache.getAppCache(chatSessionId)).put(String.format("%s%s%s",chatSessionId,"_",function), AgentSkillTypeEnum.OPENAPI.getId());
            functionToolJo.put("name",function);
            (EngineCache.getAppCache(chatSessionId)).put(function,functionName);
            JSONObject openApiJo = new JSONObject();
            openApis.add(openApiJo);
            openApiJo.put("name",function);

            // An empty description falls back to the OpenApi entry's name.
            String desc = openApi.getDescription();
            if(desc == null || desc.length() == 0){
                desc = openApi.getName();
            }
            openApiJo.put("desc",desc);
            functionToolJo.put("description",desc);
            JSONObject properties = new JSONObject();

            JSONObject functionPrameters = new JSONObject();
            functionPrameters.put("type","object");
            functionToolJo.put("parameters",functionPrameters);
            functionPrameters.put("properties",properties);

            //请求参数

            for(CosmicOpenAPIParam param : params){
                JSONObject paramJo = new JSONObject();
                String paramDesc = param.getDesc();
                String paramName = param.getParamName();
                String type = param.getParamType();
                paramJo.put("type",type);
                paramJo.put("desc",paramDesc);

                JSONObject paramStr = new JSONObject();
                openApiJo.put("param",paramArray);
                paramStr.put(paramName,paramJo);
                paramArray.add(paramStr);
                properties.put(paramName,paramStr);

                // A parameter with children replaces the wrapper's value. When its type contains
                // "array", ignoring case, the value is an array of {child:{type,desc}} objects;
                // otherwise it is one object holding all children. Example: "items" of type
                // "array" with child "sku" becomes
                // {"items":[{"sku":{"type":"string","desc":...}}]}. The wrapper is the same object
                // in properties and in the summary, so both change.
                if(param.getChildList().size()>0){
                    if(type.toLowerCase(Locale.ROOT).contains("array")){
                        JSONArray jsonArray = new JSONArray();
                        paramStr.put(paramName, jsonArray);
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
                    }else {
                        JSONObject jsonJo = new JSONObject();
                        paramStr.put(paramName, jsonJo);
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
            for(Map map : headers){

            }
        }
        return openApis;
    }
    /**
     * 工具实体转换成函数格式
     * @param chatSessionId 用于缓存
     * @param toolList 工具列表
     * @param functionTools 函数json
     * @return 能力原子名称列表json
     */
    public  static JSONArray toolToFunction(String chatSessionId,List<Tool> toolList,JSONArray functionTools){
        // 能力原子名
        JSONArray tools = new JSONArray();
        if (toolList != null){
            for(Tool tool : toolList) {
                String name = tool.getName();
                String toolNumber = tool.getNumber();
                String desc = tool.getDescription();
                String type = tool.getType();
                String toolSelected = tool.getSelected();
                // The tool's "selected" JSON names the chosen operation ("operations") and its
                // display name ("operationName"). Both stay "" when nothing is selected.
                String operationId = "";
                String operationName = "";
                if(toolSelected != null){
                    JSONObject jsonObject = JSONObject.parseObject(toolSelected);
                    operationId = jsonObject.getString("operations");
                    operationName= jsonObject.getString("operationName");
                }
                JSONObject congfitTag = tool.getConfigTag();

                // Type comparisons here are exact and case-sensitive, while toolFunction compares
                // the same type strings ignoring case.
                if (type.equals(ToolConstant.ToolType.THIRD_OPENAPI.getType())
                        || type.equals(ToolConstant.ToolType.COSMIC_OPENAPI.getType())) {
                    // The swagger is parsed here as well, to pull out "components" as a JSON
                    // string. The body helpers resolve $ref entries against that string.
                    String swagger = congfitTag.getString("swaggerSchema");
                    JSONObject swaggerJson = JSONObject.parseObject(swagger);
                    JSONObject componentsJson = swaggerJson.getJSONObject("components");
                    String components = null;
                    if(componentsJson != null) {
                       components = JSONObject.toJSONString(componentsJson);
                    }

                    //工具解析
                    Map<String, OperationParam> operationParamMap = OpenAPIUtils.parseOperationParam(swagger);
                    Iterator<Map.Entry<String, OperationParam>> iterator = operationParamMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, OperationParam> entry = iterator.next();
                        OperationParam operationParam = entry.getValue();

                        JSONObject toolJo = new JSONObject();
                        JSONObject functionToolJo = new JSONObject();
                        tools.add(toolJo);
                        // Cached as "operationId&toolNumber", so toolFunction gets the operation
                        // id from the first half and the tool number from the second.
                        String functionName = operationParam.getOperationId()+"&"+toolNumber;
                        String function ="";
                        if(functionTools != null){

                            function = genFunctionName(8);
                            functionTools.add(functionToolJo);
                        }else{
                            function = name;
                        }
                        (EngineCache.getAppCache(chatSessionId)).put(function, functionName);
                        (EngineCache.getAppCache(chatSessionId)).put(String.format("%s%s%s",chatSessionId,"_",function), AgentSkillTypeEnum.TOOL.getId());
                        toolJo.put("name",function);
                        toolJo.put("desc",operationParam.getSummary());

                        functionToolJo.put("name",function);
                        functionToolJo.put("description",operationParam.getSummary());


                        List<Parameter> parameters = operationParam.getParameters();
                        JSONArray parametersJo = new JSONArray();
                        toolJo.put("param",parametersJo);

                        JSONObject properties = new JSONObject();

                        JSONObject functionPrameters = new JSONObject();
                        functionPrameters.put("type","object");
                        functionToolJo.put("parameters",functionPrameters);
                        functionPrameters.put("properties",properties);


                        // Query, path and header parameters map their name straight to {desc,
                        // type} in properties. A schema type "String" is rewritten to "string" in
                        // place on the parsed parameter.
                        for(Parameter parameter : parameters){

                            JSONObject param = new JSONObject();
                            JSONObject paramVar = new JSONObject();
                            param.put(parameter.getName(),paramVar);
                            properties.put(parameter.getName(),paramVar);

                            paramVar.put("desc",parameter.getDescription());
                            if(null != parameter.getSchema()){
                                if(parameter.getSchema().getType().equals("String")){
                                    parameter.getSchema().setType("string");
                                }
                                paramVar.put("type",parameter.getSchema().getType());
                            }

                            parametersJo.add(param);
                        }

                        // Request bodies are converted per content type. JSON bodies go through
                        // handlerApplicationJSON and urlencoded or multipart forms through
                        // handlerBodyURLEncodedParam; other content types add nothing.
                        RequestBody requestBody = operationParam.getRequestBody();
                        if(null != requestBody){
                            Map<String, MediaType> content = requestBody.getContent();
                            if(content != null && !content.isEmpty()){
                                List<String> contentTypes = new ArrayList<>(content.keySet());
                                for(String contentType:contentTypes){
                                    MediaType mediaType = content.get(contentType);

                                    // The typed MediaType is round-tripped through JSON so the
                                    // helpers can walk its schema as plain JSONObjects.
                                    JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(mediaType));
                                    if(null == jsonObject){
                                        continue;
                                    }

                                    JSON json = null;
                                    if(StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_JSON.getType())){
                                        json = handlerApplicationJSON(components, jsonObject);
                                    }else if(StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.X_WWW_FORM_URLENCODED.getType())){
                                        json = handlerBodyURLEncodedParam(components, contentType, jsonObject);
                                    }else if(StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.MULTIPART_FORM_DATA.getType())){
                                        json = handlerBodyURLEncodedParam(components, contentType, jsonObject);
                                    }
                                    if(null != json){
                                        parametersJo.add(json);
                                    }
                                }
                            }
                        }

                        // Each JSONObject entry is merged into properties. For plain parameters
                        // this rewrites the same key with the same value. A JSON body object adds
                        // its fields as top-level properties. Form bodies come back as JSONArrays
                        // and are not merged.
                        for(int i=0;i<parametersJo.size();i++){

                        //只合并JSONObject类型的参数
                            if(parametersJo.get(i) instanceof JSONObject){
                                JSONObject json = parametersJo.getJSONObject(i);
                                properties.putAll(json);
                            }
                        }
                    }
                } else if (type.equals(ToolConstant.ToolType.RESTFUL_API.getType())
                //工具类型为mcp_tool
                        || type.equals(ToolConstant.ToolType.MCP_TOOL.getType())) {
                    // RESTful and MCP tools parse only the selected operation id; with nothing
                    // selected, an empty filter array is passed.
                    String[] operationIds = null;
                    if(operationId != null){
                        operationIds = new String[]{operationId};
                    }else{
                        operationIds = new String[]{};
                    }
                    Map<String, OperationParam> operationParamMap = OpenAPIUtils.parserRestfulOperationParam(congfitTag,operationIds);
                    Iterator<Map.Entry<String, OperationParam>> iterator = operationParamMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, OperationParam> entry = iterator.next();
                        OperationParam operationParam = entry.getValue();

                        JSONObject toolJo = new JSONObject();
                        JSONObject functionToolJo = new JSONObject();

                        String function = "";
                        if(functionTools != null){

                            functionTools.add(functionToolJo);
                            function = genFunctionName(8);
                        }else{
                            // With a null functionTools array, the selected operation's display
                            // name is the function name.
                            function = operationName;
                        }

                        tools.add(toolJo);
                        // Same "operationId&toolNumber" form as swagger tools, so toolFunction's
                        // RESTful and MCP branches split it identically.
                        String functionName = operationParam.getOperationId()+"&"+toolNumber;
                        (EngineCache.getAppCache(chatSessionId)).put(function,functionName);
                        (EngineCache.getAppCache(chatSessionId)).put(String.format("%s%s%s",chatSessionId,"_",function), AgentSkillTypeEnum.TOOL.getId());
                        toolJo.put("name",function);
                        toolJo.put("desc",operationParam.getSummary());

                        functionToolJo.put("name",function);
                        functionToolJo.put("description",operationParam.getSummary());


                        List<Parameter> parameters = operationParam.getParameters();
                        JSONArray parametersJo = new JSONArray();
                        toolJo.put("param",parametersJo);

                        JSONObject properties = new JSONObject();

                        JSONObject functionPrameters = new JSONObject();
                        functionPrameters.put("type","object");
                        functionToolJo.put("parameters",functionPrameters);
                        functionPrameters.put("properties",properties);

                        for(Parameter parameter : parameters){

                            JSONObject param = new JSONObject();
                            JSONObject paramVar = new JSONObject();
                            param.put(parameter.getName(),paramVar);
                            properties.put(parameter.getName(),paramVar);

                            paramVar.put("desc",parameter.getDescription());
                            if(null != parameter.getSchema()){
                                if(parameter.getSchema().getType().equals("String")){
                                    parameter.getSchema().setType("string");
                                }
                                paramVar.put("type",parameter.getSchema().getType());
                            }
                            parametersJo.add(param);
                        }

                        RequestBody requestBody = operationParam.getRequestBody();
                        if(null != requestBody){
                            Map<String, MediaType> content = requestBody.getContent();
                            if(content != null && !content.isEmpty()){
                                List<String> contentTypes = new ArrayList<>(content.keySet());
                                for(String contentType:contentTypes){
                                    MediaType mediaType = content.get(contentType);

                                    JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(mediaType));
                                    if(null == jsonObject){
                                        continue;
                                    }

                                    // Each body schema goes through
                                    // OpenAPIProtocolUtils.getSchemaJSONAndType. Its result is
                                    // added whatever JSON type it turns out to be.
                                    Schema schema = mediaType.getSchema();
                                    JSONObject schemaObj = JSONObject.parseObject(JSONObject.toJSONString(schema));
                                    JSON outputSchema = OpenAPIProtocolUtils.getSchemaJSONAndType(schemaObj);
                                    parametersJo.add(outputSchema);

                                }
                            }
                        }


                        // Only JSONObject entries are merged into the function's properties.
                        for(int i=0;i<parametersJo.size();i++){

                            //遍历分成两种情况：如果是JSONObject
                            if(parametersJo.get(i) instanceof JSONObject){
                                JSONObject json = parametersJo.getJSONObject(i);
                                properties.putAll(json);
                            }else if(parametersJo.get(i) instanceof JSONArray){
                                JSONArray jsonArray = parametersJo.getJSONArray(i);
                                for(int j=0;j<jsonArray.size();j++){


                                }
                            }


                        }
                    }
                } else if(type.equals(ToolConstant.ToolType.INTERNAL_MCP.getType())) {
                    // 确保解析的是openapiId，而不是toolId。此处的operationId是openapiId
                    Long apiId= Long.parseLong(operationId);
                    CosmicOpenAPIInfo openApi = CosmicOpenAPIUtils.parserCosmicOpenAPIInfo(apiId);
                    List<CosmicOpenAPIParam> params = openApi.getRequest();
                    List<Map<String,String>> headers =  openApi.getHeaders();

                    JSONArray paramArray = new JSONArray();

                    JSONObject functionToolJo = new JSONObject();
                    String function = "";
                    if(functionTools != null) {
                        function = genFunctionName(8);
                        functionTools.add(functionToolJo);
                    }else{
                        function = openApi.getName();
                    }

                    // The id comes first here, "apiId&toolNumber", the reverse of
                    // openApiToFunction's order, because toolFunction reads the first half as the
                    // operation id. The type is TOOL, so functionCall routes it to toolFunction.
                    String functionName = apiId+"&"+tool.getNumber();
                    (EngineCache.getAppCache(chatSessionId)).put(String.format("%s%s%s",chatSessionId,"_",function), AgentSkillTypeEnum.TOOL.getId());
                    functionToolJo.put("name",function);
                    (EngineCache.getAppCache(chatSessionId)).put(function,functionName);
                    JSONObject openApiJo = new JSONObject();
                    tools.add(openApiJo);
                    openApiJo.put("name",function);

                    // When the API's own description is empty, the API name is used. Otherwise
                    // desc stays the tool's description from the start of the loop.
                    String openApiDesc = openApi.getDescription();
                    if(openApiDesc == null || openApiDesc.length() == 0){
                        desc = openApi.getName();
                    }
                    openApiJo.put("desc",desc);
                    functionToolJo.put("description",desc);
                    JSONObject properties = new JSONObject();

                    JSONObject functionPrameters = new JSONObject();
                    functionPrameters.put("type","object");
                    functionToolJo.put("parameters",functionPrameters);
                    functionPrameters.put("properties",properties);

                    //请求参数

                    for(CosmicOpenAPIParam param : params){
                        JSONObject paramJo = new JSONObject();
                        String paramDesc = param.getDesc();
                        String paramName = param.getParamName();
                        String openApiType = param.getParamType();
                        paramJo.put("type",openApiType);
                        paramJo.put("desc",paramDesc);

                        JSONObject paramStr = new JSONObject();
                        openApiJo.put("param",paramArray);
                        paramStr.put(paramName,paramJo);
                        paramArray.add(paramStr);
                        properties.put(paramName,paramStr);

                        if(param.getChildList().size()>0){
                            // The null check lets a parameter with no type but with children fall
                            // through to the object form.
                            if(openApiType != null && openApiType.toLowerCase(Locale.ROOT).contains("array")){
                                JSONArray jsonArray = new JSONArray();
                                paramStr.put(paramName, jsonArray);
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
                            }else {
                                JSONObject jsonJo = new JSONObject();
                                paramStr.put(paramName, jsonJo);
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
                    for(Map map : headers){

                    }
                }else if (type.equals(ToolConstant.ToolType.COSMIC_ACTION.getType())) {
                    // Platform action tools declare their inputs in configTag.inputParams as
                    // objects with paramName, paramType and paramDesc.
                    JSONArray inputs = congfitTag.getJSONArray("inputParams");
                    JSONObject toolJo = new JSONObject();
                    // Cached as "toolName&toolNumber". Example: "Create order&T9" gives
                    // toolFunction the tool number "T9" from the second half.
                    String functionName = name+"&"+toolNumber;
                    JSONObject functionToolJo = new JSONObject();

                    String function = "";
                    if(functionTools != null) {
                        function = genFunctionName(8);
                        functionTools.add(functionToolJo);
                    }else{
                        function = name;
                    }
                    (EngineCache.getAppCache(chatSessionId)).put(function, functionName);
                    (EngineCache.getAppCache(chatSessionId)).put(String.format("%s%s%s",chatSessionId,"_",function), AgentSkillTypeEnum.TOOL.getId());
                    toolJo.put("name",function);
                    toolJo.put("desc",desc);
                    functionToolJo.put("name",function);
                    functionToolJo.put("description",desc);

                    JSONObject properties = new JSONObject();
                    JSONObject functionPrameters = new JSONObject();
                    functionPrameters.put("type","object");
                    functionToolJo.put("parameters",functionPrameters);
                    functionPrameters.put("properties",properties);
                    JSONArray parametersJo = new JSONArray();
                    toolJo.put("param",parametersJo);
                    tools.add(toolJo);
                    // Each declared input maps its name straight to {type, desc}, with "String"
                    // lowered to "string". Each entry is read several times from the same array.
                    for(int i =0 ;i<inputs.size();i++){
                        JSONObject param = new JSONObject();
                        JSONObject paramVar = new JSONObject();
                        param.put("type",inputs.getJSONObject(i).getString("paramType"));
                        if(param.getString("type").equals("String")){
                            param.put("type","string");
                        }
                        param.put("desc", inputs.getJSONObject(i).getString("paramDesc"));
                        paramVar.put(inputs.getJSONObject(i).getString("paramName"), param);
                        properties.put(inputs.getJSONObject(i).getString("paramName"), param);
                        parametersJo.add(paramVar);
                    }
                }
            }
        }
        // One summary object per generated function. A swagger tool may contribute several.
        return tools;
    }



    /**
     * Strips the prefix by length without checking it. Example: prefix "#/components/schemas/" and
     * ref "#/components/schemas/Order" give "Order".
     */
    public static String parseSchemaName(String pre, String $ref){
        return $ref.substring(pre.length());
    }

    /**
     * Resolves a named component schema with a fresh, unused XML config object.
     */
    public static JSON getSchemaJSON(String components, String schemaName, String type){
        return getSchemaJSON(components, schemaName, type, new JSONObject());
    }
    /**
     * Resolves an inline schema that has no property name, with a fresh XML config object.
     */
    public static JSON getSchemaJSON(String components, JSONObject schema, String type){
        return getSchemaJSON(components, null, schema, type, new JSONObject());
    }


    /**
     * 按内联schema解析，propName为对应的参数名
     */
    public static JSON getSchemaJSON(String components, String propName, JSONObject schema, String type, JSONObject xmlConfig){
        JSON data = null;
        // Only "object" and "array" schemas are converted, to a property object or an item array
        // respectively. Any other or missing type returns null.
        String schemaType = schema.getString("type");

        if(StringUtils.equalsIgnoreCase(schemaType, "object")){
            JSONObject props = schema.getJSONObject("properties");
            data = handlerProperties(components, props, type, xmlConfig);
        }else if(StringUtils.equalsIgnoreCase(schemaType, "array")){
            data = handlerItems(components, propName, schema, type, xmlConfig);
        }

        return data;
    }

    public static JSON getSchemaJSON(String components, String schemaName, String type, JSONObject xmlConfig){
        JSON data = null;
        // Components are re-parsed on every lookup. An unknown schema name or empty components
        // returns null.
        Map<String, JSONObject> stringJSONObjectMap = parseSchema(components);
        if(null != stringJSONObjectMap && !stringJSONObjectMap.isEmpty()){
            JSONObject schema = stringJSONObjectMap.get(schemaName);
            if(null != schema){
                String schemaType = schema.getString("type");

                if(StringUtils.equalsIgnoreCase(schemaType, "object")){
                    JSONObject props = schema.getJSONObject("properties");
                    data = handlerProperties(components, props, type, xmlConfig);
                }else if(StringUtils.equalsIgnoreCase(schemaType, "array")){
                    data = handlerItems(components, schemaName, schema, type, xmlConfig);
                }
            }
        }
        return data;
    }


    /**
     * Maps each name under components.schemas to its schema object. Blank input, empty components
     * or no schemas all give an empty map, never null.
     */
    public static Map<String, JSONObject> parseSchema(String componentsJson){

        Map<String, JSONObject> stringJSONObjectMap = new HashMap<>();

        if(StringUtils.isEmpty(componentsJson)){
            return new HashMap<>();
        }

        JSONObject components = JSONObject.parseObject(componentsJson);
        if(null == components || components.isEmpty()){
            return new HashMap<>();
        }
        JSONObject schemas = components.getJSONObject("schemas");

        if(null == schemas || schemas.isEmpty()){
            return new HashMap<>();
        }


        Set<String> schemaNames = schemas.keySet();
        for(String schemaName : schemaNames){
            stringJSONObjectMap.put(schemaName, schemas.getJSONObject(schemaName));
        }
        return stringJSONObjectMap;
    }


    /**
     * Returns the "xml.name" of the referenced component schema, or "" when the schema or its xml
     * block is absent.
     */
    public static String parseRefXMLNode(String components, String $ref){
        String nodeName = "";
        String schemaName = parseSchemaName("#/components/schemas/", $ref);
        Map<String, JSONObject> stringJSONObjectMap = parseSchema(components);
        if(null != stringJSONObjectMap && !stringJSONObjectMap.isEmpty()){
            JSONObject schema = stringJSONObjectMap.get(schemaName);
            if(null != schema && schema.containsKey("xml")){
                nodeName = schema.getJSONObject("xml").getString("name");
            }
        }
        return nodeName;
    }


    public static JSONArray handlerItems(String components, String propName, JSONObject schema, String contentType, JSONObject xmlConfig){

        String xmlNodeName = "";
        // Stays false unless an application/xml schema says "wrapped": true.
        boolean wrapped = Boolean.FALSE;

        // XML node details are gathered only for application/xml. For every other content type
        // this method goes straight to parseItems.
        if(StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_XML.getType())){
            if(schema.containsKey("xml")){

                JSONObject xml = schema.getJSONObject("xml");

                if(null != xml){

                    if(xml.containsKey("wrapped")){
                        wrapped = xml.getBoolean("wrapped");
                    }

                    // For a wrapped array the node name comes from the items' own xml name, or
                    // from the referenced schema's xml name.
                    if(wrapped){

                        JSONObject itemsObj = schema.getJSONObject("items");

                        if(itemsObj.containsKey("xml")){
                            JSONObject xmlObj = itemsObj.getJSONObject("xml");
                            if(null != xmlObj && xmlObj.containsKey("name")){
                                xmlNodeName = xmlObj.getString("name");
                            }
                        }else if(itemsObj.containsKey("$ref")){
                            xmlNodeName = parseRefXMLNode(components, itemsObj.getString("$ref"));
                        }

                    }
                }

            }else{
                // When the array schema has no xml block, the node name can come only from the
                // items' $ref.
                JSONObject items = schema.getJSONObject("items");
                if(null != items && items.containsKey("$ref")){
                    xmlNodeName = parseRefXMLNode(components, items.getString("$ref"));
                }
            }

            // Records the node name and wrapped flag in xmlConfig under the property name, so
            // callers sharing the same xmlConfig can read them afterwards.
            if(!StringUtils.isEmpty(propName)){
                JSONObject config = new JSONObject();
                config.put("_$XML_NODE_NAME$_", xmlNodeName);
                config.put("_$XML_WRAPPED$_", wrapped);
                xmlConfig.put(propName, config);
            }
        }

        // The item description is built the same way for every content type.
        return parseItems(components, propName, schema, contentType, xmlConfig);
    }


    /**
     * Returns an array with one element describing the item type. An item type outside the handled
     * ones gives an empty array.
     */
    public static JSONArray parseItems(String components, String propName, JSONObject schema, String contentType, JSONObject xmlConfig){
        JSONObject items = schema.getJSONObject("items");


        JSONArray data = new JSONArray();

        // A referenced item resolves to the named component's JSON, which is null when the name is
        // unknown.
        if(items.containsKey("$ref")){
            String ref = items.getString("$ref");
            String schemaName = parseSchemaName("#/components/schemas/", ref);

            JSON json = getSchemaJSON(components, schemaName,contentType, xmlConfig);

            data.add(json);
        }else{

            String itemType = items.getString("type");
            // Scalar items take their description from the enclosing array schema. Example:
            // {"type":"array","description":"ids","items":{"type":"integer"}} gives
            // [{"type":"integer","description":"ids"}].
            String desc = schema.getString("description");

            if(StringUtils.equalsIgnoreCase(itemType, "object")){
                JSONObject itemProps = items.getJSONObject("properties");
                JSONObject item = handlerProperties(components, itemProps,contentType, xmlConfig);
                data.add(item);
            }else if("array".equalsIgnoreCase(itemType)){
                // Nested arrays recurse through handlerItems with the inner items object, passing
                // on the same property name and XML config.
                JSONObject itemsObj = items.getJSONObject("items");
                JSONArray array = handlerItems(components,propName, itemsObj, contentType, xmlConfig);

                data.add(array);
            }else if("integer".equalsIgnoreCase(itemType)){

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
     * Returns the referenced component schema. That is null when the name is missing from a
     * non-empty schema map, and an empty object when there are no schemas.
     */
    public static JSONObject getRefSchema(String components, String $ref){
        String schemaName = parseSchemaName("#/components/schemas/", $ref);
        Map<String, JSONObject> stringJSONObjectMap = parseSchema(components);
        if(null != stringJSONObjectMap && !stringJSONObjectMap.isEmpty()){
            JSONObject schema = stringJSONObjectMap.get(schemaName);
            return schema;
        }
        return new JSONObject();
    }


    /**
     * Overload that starts a fresh XML config object; the inline-object branch below uses it.
     */
    public static JSONObject handlerProperties(String components, JSONObject props, String contentType){
        return handlerProperties(components, props, contentType, new JSONObject());
    }

    public static JSONObject handlerProperties(String components, JSONObject props, String contentType, JSONObject xmlConfig){
        JSONObject data = new JSONObject();
        if(props != null && !props.isEmpty()){
            Set<String> propNames = props.keySet();
            // Each property becomes an entry keyed by its name. Scalars map to {description,
            // type}, with only "string" normalized to lowercase.
            for(String propName : propNames){
                JSONObject prop = props.getJSONObject(propName);

                String type = prop.getString("type");
                String desc = prop.getString("description");

                JSONObject propData = new JSONObject();
                // The entry is inserted before it is filled; the array branch later replaces it
                // with the array itself.
                data.put(propName, propData);

                if("string".equalsIgnoreCase(type)){
                    propData.put("description", desc);
                    propData.put("type", "string");
                }else if("integer".equalsIgnoreCase(type)){
                    propData.put("description", desc);
                    propData.put("type", type);
                }else if("number".equalsIgnoreCase(type)){
                    propData.put("description", desc);
                    propData.put("type", type);
                }else if("boolean".equalsIgnoreCase(type)){
                    propData.put("description", desc);
                    propData.put("type", type);
                }else if("object".equalsIgnoreCase(type)){
                    JSONObject subProps = prop.getJSONObject("properties");
                    JSONObject subPropsData = handlerProperties(components, subProps, contentType);
                    propData.put(propName, subPropsData);
                }else if("array".equalsIgnoreCase(type)){
                    JSONArray array = handlerItems(components, propName, prop, contentType, xmlConfig);
                    data.put(propName, array);
                }else{ //$ref

                    // Any other property is converted only when it has a $ref. It then takes the
                    // referenced schema's properties and nests them under the property name like
                    // an object. Without a $ref, its entry stays an empty object.
                    if(prop.containsKey("$ref")){
                        String ref = prop.getString("$ref");
                        JSONObject schema = getRefSchema(components, ref);
                        JSONObject subProps = schema.getJSONObject("properties");
                        JSONObject subPropsData = handlerProperties(components, subProps, contentType, xmlConfig);
                        propData.put(propName, subPropsData);
                    }
                }
            }
        }
        return data;
    }


    public static JSON handlerApplicationJSON(String components, JSONObject mediaType){
        // A body with a $ref resolves through the components by name; otherwise the inline schema
        // is converted. No schema gives null.
        JSONObject schema = mediaType.getJSONObject("schema");
        JSON data = null;
        if(null != schema){

            String $ref = schema.getString("$ref");

            if(!StringUtils.isEmpty($ref)){
                String schemaName = parseSchemaName("#/components/schemas/", $ref);

                data = getSchemaJSON(components, schemaName, ToolConstant.ContentType.APPLICATION_JSON.getType());
            }else{
                data = getSchemaJSON(components, schema, ToolConstant.ContentType.APPLICATION_JSON.getType());
            }
        }
        return data;
    }

    /**
     * A JSONObject becomes a name/dataType list of its keys. For a JSONArray only the first
     * element is examined. Null or an empty array gives an empty list.
     */
    public static JSONArray handlerProps(JSON json){
        JSONArray params = new JSONArray();
        if(null != json){
            if(json instanceof JSONObject){
                JSONObject item = (JSONObject)json;
                handlerParameters(params, item);
            }else if(json instanceof JSONArray){
                JSONArray array = (JSONArray) json;
                if (null != array && !array.isEmpty()){
                    JSONObject item = array.getJSONObject(0);
                    handlerParameters(params, item);
                }
            }
        }
        return params;
    }

    public static void handlerParameters(JSONArray params, JSONObject item) {
        Set<String> names = item.keySet();
        for (String propName : names){
            JSONObject data = new JSONObject();
            Object value = item.get(propName);
            data.put("name", propName);
            if(null != value){
                // dataType is the value's simple class name. For output from handlerProperties, a
                // scalar's {description,type} object gives "JSONObject" and an array gives
                // "JSONArray". A null value gets no dataType.
                String typeName = value.getClass().getName();

                int length =typeName.lastIndexOf(".");
                String type = typeName.substring(length + 1);
                data.put("dataType", type);
            }
            params.add(data);
        }
    }

    //x-www-form-urlencoded 和 multipart/form-data 请求体
    public static JSON handlerBodyURLEncodedParam(String components, String contentType, JSONObject mediaType) {

        // The schema is resolved with the JSON content type, so no XML config is recorded. The
        // resolved structure is flattened by handlerProps into a name/dataType list. Without a
        // schema the result is null.
        JSONObject schema = mediaType.getJSONObject("schema");

        if (null != schema) {

            JSON data = null;
            String $ref = schema.getString("$ref");
            if (!StringUtils.isEmpty($ref)) {
                String schemaName = parseSchemaName("#/components/schemas/", $ref);
                data = getSchemaJSON(components, schemaName, ToolConstant.ContentType.APPLICATION_JSON.getType());
                JSONArray params = handlerProps(data);
                return params;
            }else{
                data = getSchemaJSON(components, schema, ToolConstant.ContentType.APPLICATION_JSON.getType());
                JSONArray params = handlerProps(data);
                return params;
            }
        }
        return null;
    }

    public static BaseResult restCall(Map<String, Object> requestParams) {
        return null;
    }

    public static BaseResult cosmicCall(Map<String, Object> requestParams) {
        // Runs a platform action directly from a request map with the keys toolId, chatSessionId
        // and params. Unlike toolFunction, no run id or run step id is set.
        CosmicAction cosmicAction = new CosmicAction();
        // toolId is read through its string form, so a missing or non-numeric value throws
        // NumberFormatException.
        cosmicAction.setToolId(Long.parseLong(String.valueOf(requestParams.get("toolId"))));
        // String.valueOf turns a missing session id into the text "null".
        String chatSessionId = String.valueOf(requestParams.get("chatSessionId"));
        cosmicAction.setChatSessionId(chatSessionId);
        Object paramsObj = requestParams.get("params");


        JSONObject toolParams = new JSONObject();

        cosmicAction.setToolParams(toolParams);

        JSONArray inputParams = new JSONArray();


        if(paramsObj != null){
            // The params object, a map or any bean, is round-tripped through JSON into a Map. Each
            // entry becomes a {paramName, paramValue} object in inputParams.
            Map<String,Object> params = (Map<String,Object>)JSON.parseObject(JSONObject.toJSONString(paramsObj)  , Map.class);
            for(Map.Entry<String,Object> entry : params.entrySet() ){
                JSONObject param = new JSONObject();
                param.put("paramName",entry.getKey());
                param.put("paramValue",entry.getValue());
                inputParams.add(param);
            }
        }
        toolParams.put("inputParams",inputParams);
       BaseResult br = CosmicActionService.call(cosmicAction);
      // A result without JSON data is returned unchanged. Otherwise its data is replaced by the
      // "output" object.
      if(br == null || br.getData() == null || br.getDataAsJSONObject() == null){
          return br;
      }
      br.setData(br.getDataAsJSONObject().getJSONObject("output"));
       return br;
    }

    private static void validateParameters(String toolId, String toolType) {
        // All problems are collected before anything is thrown, so one exception reports every
        // invalid field.
        List<String> errors = new ArrayList<>();

        // 校验toolId
        if (StringUtils.isBlank(toolId)) {
            errors.add("toolId cannot be null or empty");
        }

        // 校验toolType
        if (StringUtils.isBlank(toolType)) {
            errors.add("toolType cannot be null or empty");
        } else {
            try {
                // The type must name a ToolConstant.ToolType constant after upper-casing. Example:
                // blank toolId and type "foo" throw "toolId cannot be null or empty; invalid
                // searchMode: foo".
                ToolConstant.ToolType.valueOf(toolType.toUpperCase());
            } catch (IllegalArgumentException e) {
                errors.add("invalid searchMode: " + toolType);
            }
        }

        // 如果有错误，抛出异常
        if (!errors.isEmpty()) {
            String errorMessage = String.join("; ", errors);
            logger.error("Parameter validation failed: {}", errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
    }
    public static BaseResult toolService(Map<String, Object> requestParams) {
        logger.info("the requestParams is {}",requestParams.toString());
        Object toolId = requestParams.get("toolId");
        // A missing type becomes the text "null", which fails validation because no ToolType is
        // named NULL.
        String type = String.valueOf(requestParams.get("type"));

        // A missing toolId is passed as "" so validation reports it instead of failing on null.
        validateParameters(toolId==null? "" : String.valueOf(toolId), type);

        // Only platform actions are handled here. Any other valid tool type is logged and returns
        // null.
        switch (ToolConstant.ToolType.valueOf(type.toUpperCase())) {
            case COSMIC_ACTION:
                return cosmicCall(requestParams);
            default:
                logger.error("the tool type is not the cosmic or rest");
         }
        return null;
    }

}
