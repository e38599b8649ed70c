/*
 * Abstract base for embedding services: it sends lists of texts to the remote "aicc" AI service
 * and turns a query vector into stored chunks through a vector-store search. The public
 * embedding(List) method makes a synchronous dispatch call and passes the raw reply to the
 * subclass's resultParse, which extracts the vectors. Text search is left to subclasses, which
 * embed the query and then call the vector search here. Each instance keeps a model, a dimension
 * and a metric type, and search uses the model and metric to pick the store. The async variants
 * return once the request is accepted and name a callback service and method that receives the
 * later result.
 */
package kd.ai.gai.core.service.embedding;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.message.EmbeddingMessage;
import kd.ai.gai.core.engine.message.StructuredEmbeddingMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.service.ChunkService;
import kd.ai.gai.core.service.vdb.VDBServiceManager;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public abstract  class EmbeddingService {

    private final static Log logger = LogFactory.getLog(EmbeddingService.class);

    /**
     * Top-K used when search is called with a vector but no explicit limit.
     */
    private static final int def_topk = 5;

    /**
     * Priority value sent in the context of every async request.
     */
    private static final String AICC_CONTEXT_KEY_PRIORITY_DEF = "10";

    private VectorMetricType metricType;

    private int dimension;

    private LLM llm;

    /**
     * Fields are set through setters; setDimension and setLlm are final, so subclasses cannot
     * override them.
     */
    public EmbeddingService(LLM llm, int dimension, VectorMetricType vectorMetricType) {
        setDimension(dimension);
        setLlm(llm);
        setMetricType(vectorMetricType);
    }

    /**
     * Synchronous path: the sync dispatch throws on any non-OK error code, so resultParse only
     * ever receives a successful reply, e.g. two texts in give the subclass's list of two vectors
     * out.
     */
    public Result4Embedding embedding(List<String> chunkTextList) {
        return resultParse(embedding(getLlm(), chunkTextList));
    }

    public VectorMetricType getMetricType() {
        return this.metricType;
    }

    public void setMetricType(VectorMetricType vectorMetricType) {
        this.metricType = vectorMetricType;
    }

    public int getDimension() {
        return dimension;
    }

    protected final void setDimension(int dimension) {
        this.dimension = dimension;
    }

    public LLM getLlm() {
        return llm;
    }

    protected final void setLlm(LLM llm) {
        this.llm = llm;
    }

    /**
     * Subclasses convert the raw response content into vectors and token usage, plus the shared
     * Result2User data.
     */
    public abstract Result4Embedding resultParse(Result2User result2User);
    public abstract List<Chunk> search(List<Long> repoIdList, String text);
    public abstract List<Chunk> search(List<Long> repoIdList, String text, int thresholdTopK);
    /**
     * Delegates with def_topk, so at most 5 nearest chunk ids are requested.
     */
    public List<Chunk> search(List<Long> repoIdList, List<Float> vectorList) {
        return search(repoIdList, vectorList, def_topk);
    }


    /**
     * Rejects a null or empty vector, then asks a store keyed by this service's model and metric
     * type for the nearest chunk ids within repoIdList, limited to thresholdTopK. Those ids are
     * then resolved to Chunk objects through ChunkService.
     */
    public List<Chunk> search(List<Long> repoIdList, List<Float> vectorList, int thresholdTopK) {
        if (vectorList == null || vectorList.isEmpty()) {
            logger.error(Errors.EMBEDDING_ERROR.getMessage());
            throw new KDBizException(Errors.EMBEDDING_ERROR);
        }
        List<Long> chunkList;
        // When the VDB switch is on, the store comes from VDBServiceManager; otherwise the Milvus
        // executor does the search. Both take the same arguments.
        if(MilvusService.enableVDB()){
            chunkList = VDBServiceManager.getStore(getLlm(), getMetricType()).searchIds(vectorList,repoIdList,thresholdTopK);
        }
        else {
            chunkList = MilvusService.getExecutor(getLlm(), getMetricType()).searchIds(vectorList,repoIdList, thresholdTopK);
        }
        logger.info("callType{}", chunkList);
        return ChunkService.getByList(chunkList);
    }

    /**
     * Builds the request body, calls AiccService.syncService with the model number and the JSON
     * body, and reads the id, message, errorCode and result entries from the returned map. Any
     * error code other than OK raises KDBizException with the code and message.
     */
    protected Result2User embedding(LLM llm, List<String> chunkTextList){
        // 构建 embedding 请求体
        Map<String ,Object> paramList = buildEmbeddingParam(chunkTextList);
        String user = RequestContext.get().getUserName();
        long startTime = System.currentTimeMillis();
        Map<String ,String> contextMap = new HashMap<>();
        // Asks for a single non-streamed reply instead of a stream.
        contextMap.put("stream", "false");
        logger.info("用户({})开始调用Embedding {} 服务", user, "syncService", JSON.toJSON(paramList));
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc","AiccService", "syncService", contextMap, llm.getNumber(), JSON.toJSON(paramList).toString());
        String taskId = result.get("id");
        String errMessage = result.get("message");
        String errorCode = result.get("errorCode");
        logger.info("用户({})开始调用Embedding {} 同步服务执行任务ID:{} ，耗时 {}", user, "syncService", taskId, (System.currentTimeMillis() - startTime));
        // The OK code is the receiver of equals, so an absent errorCode still fails the check
        // rather than matching.
        if(!Errors.OK.getCode().equals(errorCode)){
            logger.error("调用Embedding {} 异常，同步服务执行结果 {} ", user, "syncService", JSON.toJSON(result));
            throw new KDBizException("embedding同步接口调用出错("+errorCode+"):"+errMessage);
        }
        return new Result2User(errorCode,errMessage,taskId, result.get("result"));
    }

    /**
     * Async embedding for an EmbeddingMessage: it calls AiccService.asyncService and names
     * GaiCallBackService.embeddingNotify as the method to call back. It returns the task id and
     * the call's result once the request is accepted with code OK.
     */
    public Result2User embeddingAsync(EmbeddingMessage embeddingMessage){

        LLM llm = embeddingMessage.getLlm();
        List<String> chunkTextList = embeddingMessage.getChunks();
        // AZURE_EMBEDDING_ADA_002 accepts only one text per request, so a batch of two or more is
        // refused before any remote call.
        if(llm==LLM.AZURE_EMBEDDING_ADA_002 && chunkTextList.size()>1){
            throw new KDBizException("AZURE_EMBEDDING_ADA_002 不支持批量操作");
        }
        // 构建 embedding 请求体
        Map<String ,Object> paramList = buildEmbeddingParam(chunkTextList);
        String user = RequestContext.get().getUserName();
        long startTime = System.currentTimeMillis();
        Map<String ,String> contextMap = new HashMap<>();
        contextMap.put("stream", "false");
        // These four notify entries tell the remote service which cloud, app, service and method
        // to call when the task finishes.
        contextMap.put("notify_ms_cloudid", "ai");
        contextMap.put("notify_ms_appid", "gai");
        contextMap.put("notify_ms_service_name", "GaiCallBackService");
        contextMap.put("notify_ms_method_name", "embeddingNotify");
        contextMap.put("priority", AICC_CONTEXT_KEY_PRIORITY_DEF);
        logger.info("用户({})开始调用Embedding {} 服务", user, "asyncService", JSON.toJSON(paramList));
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc","AiccService", "asyncService", contextMap, llm.getNumber(), JSON.toJSON(paramList).toString());
        logger.info("用户({})开始调用Embedding {} 异步服务执行结果 {} ，耗时 {}", user, "asyncService", JSON.toJSON(result), (System.currentTimeMillis() - startTime));
        String taskId = result.get("id");
        String errMessage = result.get("message");
        String errorCode = result.get("errorCode");
        if(!Errors.OK.getCode().equals(errorCode)){
            throw new KDBizException("embedding异步接口调用出错("+errorCode+"):"+errMessage);
        }
        return new Result2User(errorCode,errMessage,taskId, result.get("result"));
    }

    /**
     * Structured async variant: the texts are taken from the message contents in list order, so
     * position i in the request matches contents[i]. The callback method is
     * embeddingStructuredNotify instead of embeddingNotify.
     */
    public Result2User embeddingStructuredAsync(StructuredEmbeddingMessage embeddingMessage){
        LLM llm = embeddingMessage.getLlm();
        List<StructuredEmbeddingMessage.StructuredContent> contents = embeddingMessage.getContents();
        List<String> chunkTextList = contents.stream().map(StructuredEmbeddingMessage.StructuredContent::getContent).collect(Collectors.toList());
        if(llm == LLM.AZURE_EMBEDDING_ADA_002 && chunkTextList.size()>1){
            throw new KDBizException("AZURE_EMBEDDING_ADA_002 不支持批量操作");
        }
        // 构建 embedding 请求体
        Map<String ,Object> paramList = buildEmbeddingParam(chunkTextList);
        String user = RequestContext.get().getUserName();
        long startTime = System.currentTimeMillis();
        Map<String ,String> contextMap = new HashMap<>();
        contextMap.put("stream", "false");
        contextMap.put("notify_ms_cloudid", "ai");
        contextMap.put("notify_ms_appid", "gai");
        contextMap.put("notify_ms_service_name", "GaiCallBackService");
        contextMap.put("notify_ms_method_name", "embeddingStructuredNotify");
        contextMap.put("priority", AICC_CONTEXT_KEY_PRIORITY_DEF);
        logger.info("用户({})开始调用Embedding {} 服务", user, "asyncService", JSON.toJSON(paramList));
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc","AiccService", "asyncService", contextMap, llm.getNumber(), JSON.toJSON(paramList).toString());
        logger.info("用户({})开始调用Embedding {} 异步服务执行结果 {} ，耗时 {}", user, "asyncService", JSON.toJSON(result), (System.currentTimeMillis() - startTime));
        String taskId = result.get("id");
        String errMessage = result.get("message");
        String errorCode = result.get("errorCode");
        if(!Errors.OK.getCode().equals(errorCode)){
            throw new KDBizException("embedding异步接口调用出错("+errorCode+"):"+errMessage);
        }
        return new Result2User(errorCode,errMessage,taskId, result.get("result"));
    }

    /**
     * Same request as the structured variant above, but the caller passes the model and the
     * already extracted texts directly.
     */
    public Result2User embeddingStructuredAsync(LLM llm, List<String> batchContentTextList){
        if(llm==LLM.AZURE_EMBEDDING_ADA_002 && batchContentTextList.size()>1){
            throw new KDBizException("AZURE_EMBEDDING_ADA_002 不支持批量操作");
        }
        // 构建 embedding 请求体
        Map<String ,Object> paramList = buildEmbeddingParam(batchContentTextList);
        String user = RequestContext.get().getUserName();
        long startTime = System.currentTimeMillis();
        Map<String ,String> contextMap = new HashMap<>();
        contextMap.put("stream", "false");
        contextMap.put("notify_ms_cloudid", "ai");
        contextMap.put("notify_ms_appid", "gai");
        contextMap.put("notify_ms_service_name", "GaiCallBackService");
        contextMap.put("notify_ms_method_name", "embeddingStructuredNotify");
        contextMap.put("priority", AICC_CONTEXT_KEY_PRIORITY_DEF);
        logger.info("用户({})开始调用Embedding {} 服务", user, "asyncService", JSON.toJSON(paramList));
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc","AiccService", "asyncService", contextMap, llm.getNumber(), JSON.toJSON(paramList).toString());
        logger.info("用户({})开始调用Embedding {} 异步服务执行结果 {} ，耗时 {}", user, "asyncService", JSON.toJSON(result), (System.currentTimeMillis() - startTime));
        String taskId = result.get("id");
        String errMessage = result.get("message");
        String errorCode = result.get("errorCode");
        if(!Errors.OK.getCode().equals(errorCode)){
            throw new KDBizException("embedding异步接口调用出错("+errorCode+"):"+errMessage);
        }
        return new Result2User(errorCode,errMessage,taskId, result.get("result"));
    }
    /**
     * Request body is a single "input" entry holding the text list, e.g. {"input":["a","b"]};
     * subclasses can override it to change the body.
     */
    protected Map<String ,Object> buildEmbeddingParam(List<String> chunkTextList){
        Map<String ,Object> paramList = new HashMap<>();
        paramList.put("input", chunkTextList);
        return paramList;
    }

}
