/*
 * Parses replies from a Volcano agent endpoint and inherits the rest of its behaviour from
 * Azure35Service. getResult reads choices[0].delta for streamed events or choices[0].message for
 * whole responses. For streamed events it also copies any references array into search info
 * entries. buildParam maps a style to sampling settings.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.llm.AzureLlmParam;
import kd.ai.gai.core.domain.llm.LLMSearchInfo;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Volcano 智能体的服务实现类
 */
public class VolcanoAgentService extends Azure35Service {
    private static final Log log = LogFactory.getLog(VolcanoAgentService.class);

    public VolcanoAgentService(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    /**
     * CREATIVITY uses temperature 0.8, top_p 0.9 and penalties of 0.1. PRECISION uses temperature
     * 0, and any other style uses 0.5; both use top_p 0.95 and no penalties.
     */
    public AzureLlmParam buildParam(LlmStyle llmStyle) {
        AzureLlmParam azureLlmParam = new AzureLlmParam();
        //按风格设置采样参数：CREATIVITY 创意模式，PRECISION 精确模式，其他使用默认值
        switch (llmStyle) {
            case CREATIVITY:
                azureLlmParam.setTemperature(0.8f);
                azureLlmParam.setTop_p(0.9f);
                azureLlmParam.setPresence_penalty(0.1f);
                azureLlmParam.setFrequency_penalty(0.1f);
                break;
            case PRECISION:
                azureLlmParam.setTemperature(0.0f);
                azureLlmParam.setTop_p(0.95f);
                azureLlmParam.setPresence_penalty(0.0f);
                azureLlmParam.setFrequency_penalty(0.0f);
                break;
            default:
                azureLlmParam.setTemperature(0.5f);
                azureLlmParam.setTop_p(0.95f);
                azureLlmParam.setPresence_penalty(0.0f);
                azureLlmParam.setFrequency_penalty(0.0f);
        }
        return azureLlmParam;
    }

    @Override
    public ModelResult getResult(ModelResultParam modelResultParam) {
        boolean stream = modelResultParam.isStream();
        boolean searchInfo = true; // 默认需要增加搜索信息
        String result = modelResultParam.getResult();
        // Every raw result is logged at warn level, including each streamed event.
        log.warn("[psfBug排查日志],getResult:[{}]",result);
        ModelResult modelResult = new ModelResult();
        if (stream) {
            if (StringUtils.isEmpty(result)) {
                modelResult.setContent("");
                return modelResult;
            }
            // Everything before the first brace is dropped from a data: line, so "data:{...}" and
            // "data: {...}" both parse. A line with no brace, such as "data: [DONE]", is kept
            // whole and reaches the end-marker check.
            result = result.startsWith("data:") ? result.indexOf("{") != -1 ? result.substring(result.indexOf("{")) : result : result;
            // An empty choices array yields empty content rather than an error.
            if (JSONPath.contains(result, "$.choices") && ((Integer) JSONPath.read(result, "$.choices.size()", int.class))==0) {
                modelResult.setContent("");
                return modelResult;
            }
            // A delta object is enough to accept the event; a missing delta.content becomes an
            // empty string.
            if (JSONPath.contains(result, "$.choices[0].delta")) {
                String msg = JSONPath.read(result, "$.choices[0].delta.content", String.class);
                modelResult.setContent(msg==null?"":msg);
                if (searchInfo) {
                    List<LLMSearchInfo> searchInfoList = new ArrayList<>(1);
                    // Each references entry becomes one LLMSearchInfo with url, logo, site name,
                    // summary, title and publish time; events without references carry no search
                    // list.
                    if (JSONPath.contains(result, "$.references")) {
                        JSONArray searchJson = JSONPath.read(result, "$.references", JSONArray.class);
                        for (Object o : searchJson) {
                            JSONObject search = (JSONObject) o;
                            LLMSearchInfo llmSearchInfo = new LLMSearchInfo();
                            llmSearchInfo.setUrl(search.getString("url"));
                            llmSearchInfo.setLogoUrl(search.getString("logo_url"));
                            llmSearchInfo.setSource(search.getString("site_name"));
                            llmSearchInfo.setSummary(search.getString("summary"));
                            llmSearchInfo.setTitle(search.getString("title"));
                            llmSearchInfo.setPublishTime(search.getString("publish_time"));
                            searchInfoList.add(llmSearchInfo);
                        }
                        modelResult.setSearchInfoList(searchInfoList);
                    }
                }
                return modelResult;
            }
            // The end marker returns a result with no content set.
            if (StringUtils.containsIgnoreCase(result, "[DONE]")) {
                return modelResult;
            }
            // The error names the model by its LLM number.
            throw new KDBizException(getLlm().getNumber() + "返回结果不正确:" + result);
        } else {
            // A non-streamed reply must hold choices[0].message.content; an empty body also
            // throws.
            if(StringUtils.isEmpty(result) || !JSONPath.contains(result, "$.choices[0].message.content")) {
                throw  new KDBizException(getLlm().getNumber() + "返回结果不正确:" + result);
            }
            String msg = JSONPath.read(result, "$.choices[0].message.content", String.class);
            modelResult.setContent(msg);
            return modelResult;
        }
    }

}
