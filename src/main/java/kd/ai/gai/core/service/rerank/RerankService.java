/*
 * Base type for rerank executors: a service number is resolved to the executor registered for that
 * service's model, and each subclass implements the synchronous call and the parsing of its reply.
 */
package kd.ai.gai.core.service.rerank;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.RerankChunk;
import kd.ai.gai.core.domain.llm.base.ResultRerank;
import kd.ai.gai.core.engine.message.RerankMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.AiccService;
import kd.bos.exception.KDBizException;

public abstract class RerankService {

    /**
     * Reads the "llm" value from the service record, parses it into an LLM constant and asks the
     * factory for the executor. A missing record throws KDBizException, and so does an
     * unregistered model.
     */
    public static RerankService getRerankServiceInstance(String serviceNumber) {
        Map<String, Object> service = AiccService.queryLlmAiccService(serviceNumber);
        if (service == null) {
            throw new KDBizException("没有查询到指定服务数据");
        }
        String llmNumbr = (String)service.get("llm");
        LLM llm = LLM.parse(llmNumbr);
        RerankService rerankService = RerankServiceFactory.getExecutor(llm);
        return rerankService;
    }

    /**
     * rerank的同步服务
     */
    public abstract ResultRerank syncRerank(RerankMessage rerankMessage);

    /**
     * 处理Rerank的返回结果
     */
    public abstract List<RerankChunk> getResult(List<String> documentList, Map<String, List<String>> chunkMap,
        String modelResult);
}
