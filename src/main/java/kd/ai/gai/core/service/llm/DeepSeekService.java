/*
 * Connects a DeepSeek chat model through the Azure-style request and response format inherited
 * from Azure35Service, overriding prompt building, sampling settings and result parsing.
 * buildPrompt reuses the inherited history assembly and records its token count on the param.
 * getResult handles a whole response or one streamed chunk, and splits the model's reasoning into
 * think text and the answer into content. For streams, two entries in the local cache for the
 * response id carry state between chunks: whether reasoning_content has appeared, and where the
 * stream stands relative to <think> tags. Both entries are removed when a chunk reports
 * finish_reason stop.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.AzureLlmParam;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 接入deepseek模型
 */
public class DeepSeekService extends Azure35Service {

    private static final Log logger = LogFactory.getLog(DeepSeekService.class);

    public DeepSeekService(int inputLimit, LLM llm) {
        super(inputLimit,llm);
    }

    @Override
    public LlmParam buildPrompt(PromptBuildParam promptBuildParam) {
        String user = promptBuildParam.getUser();
        boolean stream = promptBuildParam.isStream();

        Boolean reference = promptBuildParam.getReference();
        String systemPromptTemplate = promptBuildParam.getSystemPromptTemplate();
        Map<String, String> variableMap = promptBuildParam.getVariableMap();
        List<UserHistoryMessage> history = promptBuildParam.getHistory();
        List<Chunk> chunkList = promptBuildParam.getChunkList();
        String userInput = promptBuildParam.getUserInput();
        String customParamJson = promptBuildParam.getCustomParamJson();

        logger.info("构建提示，其中历史记录{}条，上下文{}条",history==null?0:history.size(),
                chunkList==null?0:chunkList.size());
        // The buildParam override below supplies the sampling settings.
        AzureLlmParam azureGptParam = buildParam(promptBuildParam.getLlmStyle(),customParamJson);
        azureGptParam.setStream(stream);
        azureGptParam.setUser(user);

        //填充消息内容
        List<MessageItem4AzureBaiduTencentXf> list = new ArrayList<>(16);
        // The inherited addHistoryMessage fills the list with messages and returns a token count,
        // which is stored as the input token figure.
        int tokenCount = addHistoryMessage(reference, systemPromptTemplate, variableMap, history, chunkList, userInput, list, true);

        azureGptParam.setInPutToken(tokenCount);

        azureGptParam.setMessages(list);

        return azureGptParam;
    }

    @Override
    public AzureLlmParam buildParam(LlmStyle llmStyle, String paramJson) {
        AzureLlmParam azureLlmParam = new AzureLlmParam();
        // Custom JSON replaces the style presets. An absent sampling key takes the default-style
        // value, and max_tokens is set only from here.
        if(StringUtils.isNotEmpty(paramJson)){
            JSONObject paramObj = JSON.parseObject(paramJson);
            azureLlmParam.setTemperature(LlmParam.floatOrDefault(paramObj, "temperature", 0.5f));
            azureLlmParam.setTop_p(LlmParam.floatOrDefault(paramObj, "top_p", 0.95f));
            azureLlmParam.setPresence_penalty(LlmParam.floatOrDefault(paramObj, "presence_penalty", 0f));
            azureLlmParam.setFrequency_penalty(LlmParam.floatOrDefault(paramObj, "frequency_penalty", 0f));
            azureLlmParam.setMax_tokens(paramObj.getInteger("max_tokens"));
            return azureLlmParam;
        }
        // Without custom JSON, a null style throws NullPointerException at the switch. The default
        // label sits before PRECISION, but Java matches labels by value, so PRECISION still gets
        // temperature 0.
        switch (llmStyle){
            case CREATIVITY:
                azureLlmParam.setTemperature(0.8f);
                azureLlmParam.setTop_p(0.9f);
                azureLlmParam.setPresence_penalty(0.1f);
                azureLlmParam.setFrequency_penalty(0.1f);
                break;
            default:
                azureLlmParam.setTemperature(0.5f);
                azureLlmParam.setTop_p(0.95f);
                azureLlmParam.setPresence_penalty(0f);
                azureLlmParam.setFrequency_penalty(0f);
                break;
            case PRECISION:
                azureLlmParam.setTemperature(0f);
                azureLlmParam.setTop_p(0.95f);
                azureLlmParam.setPresence_penalty(0f);
                azureLlmParam.setFrequency_penalty(0f);
                break;
        }
        return azureLlmParam;
    }

    @Override
    public ModelResult getResult(ModelResultParam modelResultParam) {
        boolean stream = modelResultParam.isStream();
        String result = modelResultParam.getResult();
        ModelResult modelResult = new ModelResult();
        // An empty payload yields empty think and empty content, in both modes.
        if (StringUtils.isEmpty(result)) {
            modelResult.setContent("");
            modelResult.setThink("");
            return modelResult;
        }
        if (stream) {
            // A 'data:' prefix, with or without a space, is cut at the first '{'; a line with no
            // brace is left whole and falls through to the [DONE] check or the error.
            result = result.startsWith("data:") ?( result.indexOf("{")!=-1?result.substring(result.indexOf("{")):result) : result;
            // Content-filter chunks carry no text and are returned empty.
            if (JSONPath.contains(result, "$.prompt_filter_results")) {
                modelResult.setContent("");
                modelResult.setThink("");
                return modelResult;
            }
            // A chunk with an empty choices array gets empty content; a non-empty one goes on to
            // the id branch.
            if (JSONPath.contains(result, "$.choices")) {
                Integer size = JSONPath.read(result,"$.choices.size()",int.class);
                if (size == 0) {
                    modelResult.setContent("");
                    return modelResult;
                }
            }

            // The judge flag in this id's local cache records that reasoning_content has already
            // been seen; it is read before this chunk can change it.
            if (JSONPath.contains(result, "$.id")) {
                String id = JSONPath.read(result,"$.id",String.class);
                LocalMemoryCache localCache = EngineCache.getLocalCache(id);
                boolean thinkInResoning = false;
                Object judgeFlagObj = localCache.get(getJudgeFlagKey(id));
                if(judgeFlagObj!=null){
                    thinkInResoning = (boolean)judgeFlagObj;
                }

               // On finish_reason stop both cached keys are cleared before the delta is handled,
               // so the final chunk's delta still uses the flag value read above.
               if(JSONPath.contains(result, "$.choices[0].finish_reason")){
                    String finishReason = JSONPath.read(result, "$.choices[0].finish_reason", String.class);
                    if("stop".equals(finishReason)){
                        removeJudgeFlagCache(id);
                    }
                }

                if (JSONPath.contains(result, "$.choices[0].delta")) {
                    // A reasoning delta goes to think and sets the flag, which stops
                    // updateModelResult from treating the first content chunk as thinking.
                    if (JSONPath.contains(result, "$.choices[0].delta.reasoning_content")) {
                        String think = JSONPath.read(result, "$.choices[0].delta.reasoning_content", String.class);
                        modelResult.setThink(think == null ? "" : think);

                        if(thinkInResoning == false){
                            updateJudgeFlag(id);
                            thinkInResoning = true;
                        }
                        return modelResult;
                    } else if (JSONPath.contains(result, "$.choices[0].delta.content")) {
                        String msg = JSONPath.read(result, "$.choices[0].delta.content", String.class);
                        updateModelResult(msg, id, modelResult,thinkInResoning);
                        return modelResult;
                    }else{
                        modelResult.setContent("");
                        modelResult.setThink("");
                        return modelResult;
                    }
                }
            }
            // The end marker returns a result with nothing set, unlike the empty strings returned
            // above.
            if (StringUtils.containsIgnoreCase(result, "[DONE]")) {
                return modelResult;
            }
            // Any other chunk is an error that includes the model number and the raw text.
            throw new KDBizException(getLlm().getNumber() + "返回结果不正确:" + result);
        }

        if (JSONPath.contains(result, "$.choices[0].message.reasoning_content")) {
            String think = JSONPath.read(result,"$.choices[0].message.reasoning_content",String.class);
            modelResult.setThink(think==null?"":think);
        }
        if (JSONPath.contains(result, "$.choices[0].message.content")) {
            String msg = JSONPath.read(result,"$.choices[0].message.content",String.class);
            msg = msg==null?"":msg;
            // Tags inside content override any think text already taken from reasoning_content.
            if(msg.contains("<think>")&&msg.contains("</think>")){
                setThinkAndContent(msg, modelResult);
            }else{
                modelResult.setContent(msg);
            }
        }

        return modelResult;
    }

    /**
     * Keys the judge flag by response id so separate responses keep separate flags.
     */
    private String getJudgeFlagKey(String id) {
        return String.format("gai_need_judge_think_%s", id);
    }

    /**
     * Clears both per-response keys: the judge flag and the think-tag state used by
     * updateModelResult.
     */
    private void removeJudgeFlagCache(String id){
        LocalMemoryCache localCache = EngineCache.getLocalCache(id);
        localCache.remove(getJudgeFlagKey(id));
        localCache.remove("streamThinkTag_"+id);
    }

    private void updateJudgeFlag(String id){
        LocalMemoryCache localCache = EngineCache.getLocalCache(id);
        Object o = localCache.get(getJudgeFlagKey(id));
        // Only the first reasoning chunk writes the flag; later chunks find it already present.
        if(o == null)
            localCache.put(getJudgeFlagKey(id), true);
    }

    /**
     * Routes one streamed content delta to think or content using the streamThinkTag state. Null
     * means no tag seen yet, 1 means a think block opened, 2 means a further <think> arrived while
     * state existed, and 0 means the block closed. For example, the chunks '<think>', 'hmm',
     * '</think>', 'Hi' give think '', think 'hmm', think '', then content 'Hi'.
     */
    private void  updateModelResult(String msg, String id, ModelResult modelResult,boolean thinkInResoning){

        LocalMemoryCache localCache = EngineCache.getLocalCache(id);
        String taskThinkFlag = (String) localCache.get("streamThinkTag_" + id);
        boolean thinkFlag = StringUtils.isNotEmpty(taskThinkFlag)&&"1,2".contains(taskThinkFlag);
        if (StringUtils.isEmpty(msg)) {
            if (thinkFlag)
                modelResult.setThink("");
            else
                modelResult.setContent("");
            return;
        }
        // The first content chunk of a response that sent no reasoning_content also opens a think
        // block without any tag, so it and the chunks after it go to think until '</think>'
        // arrives.
        if(msg.contains("<think>")||(!thinkInResoning&&taskThinkFlag==null)){
            if (taskThinkFlag == null) {
                localCache.put("streamThinkTag_" + id, "1");
                msg = msg.replace("<think>","");
            }else{
                localCache.put("streamThinkTag_" + id, "2");
            }
            thinkFlag = true;
        }else if(msg.contains("</think>")){
            // The closing tag is stripped only when a block was open, and the state becomes 0;
            // thinkFlag still reflects the state before this chunk, so the rest of this chunk goes
            // to think.
            if(taskThinkFlag != null && "1,2".contains(taskThinkFlag)){
                msg = msg.replace("</think>","");
            }
            localCache.put("streamThinkTag_" + id, "0");
        }
        if(thinkFlag)
            modelResult.setThink(msg);
        else
            modelResult.setContent(msg);
    }

    /**
     * Takes the think text between the first '<think>' and the last '</think>', and the content
     * after that last tag; '<think>a</think>b' gives think 'a' and content 'b', and any text
     * before '<think>' is dropped.
     */
    private void setThinkAndContent(String msg, ModelResult modelResult) {
        String think = msg.substring(msg.indexOf("<think>")+"<think>".length(),msg.lastIndexOf("</think>"));
        String content = msg.substring(msg.lastIndexOf("</think>")+"</think>".length());
        modelResult.setThink(think);
        modelResult.setContent(content);
    }
}
