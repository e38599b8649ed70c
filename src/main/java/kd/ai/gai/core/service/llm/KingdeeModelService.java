/*
 * Serves a model that takes one system string and one user input instead of a message list.
 * buildPrompt merges the filled prompt and the retrieved context into that system string.
 * getResult reads either streamed choices deltas or a results array from a full response.
 * filterContext maps the cited chunks to file ids, unless the reply is a very short apology.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.KingdeeLlmParam;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.service.RepoService;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class KingdeeModelService extends LlmService<KingdeeLlmParam> {
    private static final Log logger = LogFactory.getLog(KingdeeModelService.class);

    public KingdeeModelService(int inputLimit, LLM llm) {
        super(inputLimit, llm);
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
        logger.info("构建提示，其中历史记录{}条，上下文{}条", history == null ? 0 : history.size(),
                chunkList == null ? 0 : chunkList.size());
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        String systemContent = fillVariable(systemPromptTemplate, chunkList, variableMap);
        // The context budget is the token estimate of the user input plus the filled prompt, using
        // the inherited getTokenCount.
        String context = getContext(reference, systemContent, chunkList,
                getTokenCount(userInput) + getTokenCount(systemContent));
        // A null reference appends the context to the prompt; any non-null value makes the context
        // the whole system text. The history is logged but not sent, and no input token count is
        // set.
        if (reference == null) {
            systemContent += context;
        } else {
            systemContent = context;
        }
        KingdeeLlmParam kingdeeLlmParam = new KingdeeLlmParam();
        kingdeeLlmParam.setSystem(systemContent);
        kingdeeLlmParam.setUserInput(userInput);
        kingdeeLlmParam.setStream(stream);
        return kingdeeLlmParam;
    }

    @Override
    public ModelResult getResult(ModelResultParam modelResultParam) {
        boolean stream = modelResultParam.isStream();
        String result = modelResultParam.getResult();
        ModelResult modelResult = new ModelResult();
        if (stream) {
            if (StringUtils.isEmpty(result)) {
                modelResult.setContent("");
                return modelResult;
            }
            // Streamed handling matches KimiService, except that there is no prompt_filter_results
            // check and unrecognized chunks reach the exception at the end.
            result = result.startsWith("data: ") ? result.substring(6) : result;
            if (JSONPath.contains(result, "$.choices")) {
                int size = JSONPath.read(result, "$.choices.size()", int.class);
                if (size == 0) {
                    modelResult.setContent("");
                    return modelResult;
                }
            }
            if (JSONPath.contains(result, "$.choices[0].delta")) {
                String msg = JSONPath.read(result, "$.choices[0].delta.content", String.class);
                msg = msg == null ? "" : msg;
                modelResult.setContent(msg);
                return modelResult;
            }
            if (StringUtils.containsIgnoreCase(result, "[DONE]")) {
                return modelResult;
            }
        } else {
            // A full response is expected as a results array whose first element is the answer
            // text. A [DONE] marker on this path returns a result with unset content.
            if (JSONPath.contains(result, "$.results[0]")) {
                String msg = JSONPath.read(result, "$.results[0]", String.class);
                msg = msg == null ? "" : msg;
                modelResult.setContent(msg);
                return modelResult;
            } else if (StringUtils.containsIgnoreCase(result, "[DONE]")) {
                return modelResult;
            }
        }
        // Reached by every stream chunk and response body that no branch above recognized.
        throw new KDBizException("Kingdee Model 返回结果不正确:" + result);
    }

    @Override
    public List<Long> filterContext(String allMsg, List<Long> chunkIdList, List<Long> fileIdList) {
        // A reply of at most 10 characters that contains 很抱歉 (sorry) or 不知道 (don't know) is
        // treated as no answer and cites nothing. Example: 不知道 alone, 3 characters, returns an
        // empty list. A 20-character reply containing 不知道 still gets file ids, because the length
        // test comes first.
        if(!StringUtils.isEmpty(allMsg)){
            if(allMsg.length() <= 10) {
                if(allMsg.contains("很抱歉") || allMsg.contains("不知道")) {
                    logger.info("不知道过滤引用");
                    return new ArrayList<>();
                }
            }
        }
        // Otherwise the chunk ids are resolved to files through RepoService, and the file ids come
        // back in that order.
        List<RepoFileVO> repoFileVOList = RepoService.getFilesByChunkIds(chunkIdList);
        return repoFileVOList.stream().map(RepoFileVO::getFileId).collect(Collectors.toList());
    }

    @Override
    public JSONObject getTypeParam(LlmStyle llmStyle) {
        // The defaults come from a new KingdeeLlmParam for the given style.
        KingdeeLlmParam kingdeeLlmParam = new KingdeeLlmParam();
        JSONObject resultJson = kingdeeLlmParam.getDefaultTypeParam(llmStyle);
        return resultJson;
    }
}
