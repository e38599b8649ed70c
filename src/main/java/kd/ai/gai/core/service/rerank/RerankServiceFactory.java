/*
 * Maps each of three LLM constants to one shared rerank executor; getExecutor throws
 * KDBizException for any other constant.
 */
package kd.ai.gai.core.service.rerank;

import java.util.EnumMap;
import java.util.Map;

import kd.ai.gai.core.enuz.LLM;
import kd.bos.exception.KDBizException;

public class RerankServiceFactory {

    public static RerankService getExecutor(LLM llm) {
        RerankService rerankService = Holder.map.get(llm);
        if (rerankService != null) {
            return rerankService;
        }
        throw new KDBizException("不支持的Rerank模型");
    }

    /**
     * The nested holder fills its map on first use, when getExecutor first runs; the same
     * instances then serve every later request.
     */
    private static class Holder {
        private static final Map<LLM, RerankService> map = new EnumMap<>(LLM.class);
        static {
            map.put(LLM.BAIDU_RERANK, new BaiduRerankerService());
            map.put(LLM.SHENGTENG_RERANK, new TEIRerankerService());
            map.put(LLM.DOUBAO_RERANK, new DouBaoRerankService());
        }
    }
}
