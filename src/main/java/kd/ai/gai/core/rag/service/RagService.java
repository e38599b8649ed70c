/*
 * Answers knowledge-repository retrieval requests for a text query over one or more repositories,
 * in vector, full-text (keyword) or hybrid mode, optionally re-scored by a configured reranker
 * model. Both public entry points lead into innerSearch, which validates the parameters and then
 * dispatches to vectorSearch, keywordSearch or hybridSearch. Hybrid mode reranks inside
 * hybridSearch, while single-mode results are reranked at the end of innerSearch when reranking is
 * enabled. Vector search embeds the input, queries either the platform VDB store or Milvus, and
 * normalises the scores; keyword search queries the full-text service. Both turn chunk ids into
 * chunk rows and then into result records through buildRepoSearchData, which fills in the title,
 * URL and file details.
 */
package kd.ai.gai.core.rag.service;

import com.alibaba.fastjson.JSON;

import io.milvus.grpc.SearchResults;
import io.milvus.response.SearchResultsWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.ai.gai.core.aop.GaiMService;
import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.RerankChunk;
import kd.ai.gai.core.domain.dto.repo.GaiRepoSearchData;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextData;
import kd.ai.gai.core.domain.dto.repo.RepoQueryParam;
import kd.ai.gai.core.domain.dto.repo.RerankerConfig;
import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.domain.llm.base.ResultRerank;
import kd.ai.gai.core.domain.mservice.GaiRagSearchParams;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.domain.vo.RepoVO;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.RerankMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.enuz.repo.RepoServiceCallType;
import kd.ai.gai.core.enuz.repo.SearchType;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.service.ChunkService;
import kd.ai.gai.core.service.FilePreviewService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.service.rerank.RerankService;
import kd.ai.gai.core.service.vdb.VDBResult;
import kd.ai.gai.core.service.vdb.VDBServiceManager;
import kd.ai.gai.core.service.vdb.service.VDBServiceConverter;
import kd.ai.vdb.objects.CollectionData;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 知识库RAG检索服务
 */
public class RagService {

    private static final Log logger = LogFactory.getLog(LlmService.class);

    /**
     * 知识库检索-组件调用
     */
    public static List<GaiRepoSearchData> retrievalComponent(Context context, GaiRagSearchParams searchParams) {
        logger.info("【GPT-接口服务】知识库检索-组件，参数：{}", JsonUtil.toJson(searchParams));
        // The license check for repository retrieval runs only when the context asks for it;
        // search() below never runs this check and instead wraps the call in GaiMService.execute.
        if (Context.needCheckLicense(context)) {
            GPTLicenseHelper.checkLic("ai_gai_reporag", 0L);
        }
        return innerSearch(searchParams);
    }

    /**
     * 按调用类型执行知识库检索
     */
    public static List<GaiRepoSearchData> search(RepoServiceCallType callType, GaiRagSearchParams searchParams) {
        // The label handed to GaiMService.execute is the call type's string form followed by
        // "-知识库检索"; the lambda passes the same params object to innerSearch.
        return GaiMService.execute(String.format("%s-知识库检索", callType), searchParams, p -> innerSearch(p));
    }

    //统一入口
    private static List<GaiRepoSearchData> innerSearch(GaiRagSearchParams params) {
        //1.知识库ID
        List<Long> repoIds = params.getRepoIds();
        //2.知识库条件
        if (!(repoIds != null && repoIds.size() > 0)) {
            // A null or empty repository list is rejected first, because every search path reads
            // repoIds and vectorSearch takes element 0 without a check.
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, "知识库不为空"));
        }
        String input = params.getInput();
        int topK = params.getTopK();
        float similarity = params.getSimilarity();
        boolean enableReranker = params.isEnableReranker();

        // rerankerLLmNumber stays empty unless reranking is enabled, and the final rerank step
        // reads it only in that case, so the empty value is never used for a rerank call.
        String rerankerLLmNumber = "";
        //3.待检索文本内容
        if (StringUtils.isEmpty(input)) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, "待检索文本内容不为空"));
        }
        // The limit counts String.length() units, so input of exactly 1000 units passes and input
        // of 1001 units is rejected.
        if (input.length() > 1000) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, "待检索文本内容需要在1000字符以内"));
        }
        //检索数量
        if (!(topK >= 1 && topK <= 100)) {
            // topK must be between 1 and 100 inclusive; for example, 0 and 101 are both rejected
            // here.
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, "TopK值为[1,100]"));
        }
        //3.优先检查重排序模型
        if (enableReranker) {
            // The reranker config is loaded before any search runs, so a disabled reranker fails
            // before any embedding or index work is done. The service number read below is the one
            // the final rerank step uses. hybridSearch loads the config again on its own.
            RerankerConfig rerankerConfig = RerankerConfigService.loadCurrentReranker();
            logger.info("【GPT-接口服务】知识库检索-启用重排序，检查知识库配置，重排模型设置信息：{}", JsonUtil.toJson(rerankerConfig));
            boolean used = rerankerConfig.getUsed();
            if (!used) {
                String errMsg = "重排序模型在知识库配置中未开启";
                logger.error("【GPT-接口服务】知识库检索-重排序异常,{}", errMsg);
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_SEARCH_ERR, errMsg));
            }
            rerankerLLmNumber = rerankerConfig.getServiceNumber();
        }
        //4.检索模式：向量检索（vector）、全文检索（KEYWORD）、混合检索（HYBRID）
        String searchType = params.getSearchType();
        // When no search type is given, vector search is used; the branches below compare against
        // the SearchType constants ignoring case.
        if (StringUtils.isEmpty(searchType)) {
            //默认向量检索
            searchType = SearchType.VECTOR.toString();
        }

        List<GaiRepoSearchData> hybridSearchDatas = new ArrayList<>();
        //5.检索模式判断与处理
        if (SearchType.HYBRID.toString().equalsIgnoreCase(searchType)) {
            //固定相关度相似值
            if (!(similarity >= 0 && similarity <= 1)) {
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, "similarity值为[0,1]"));
            }
            if (!enableReranker) {
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, "混合检索必须开启Reranker重排序【enableReranker:true】"));
            }
            // A true result from noEnableFT rejects the request, because hybrid mode needs
            // full-text hits alongside the vector hits.
            boolean enableFT = kd.ai.gai.core.service.RepoService.noEnableFT(repoIds);
            if (enableFT) {
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, "混合检索必须同时具备向量、全文索引"));
            }
            //混合检索内部已完成重排序
            return hybridSearch(repoIds, input, topK, similarity);
        } else if (SearchType.VECTOR.toString().equalsIgnoreCase(searchType)) {
            //相关度相似值
            if (!(similarity >= 0 && similarity <= 1)) {
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, "similarity值为[0,1]"));
            }
            // When reranking follows, the vector threshold is 0, so no candidate is dropped by its
            // vector score; the caller's similarity is applied later to the rerank scores instead.
            // Without reranking, similarity filters the normalised cosine scores directly.
            if (enableReranker) {
                //存在重排序处理
                hybridSearchDatas = vectorSearch(repoIds, input, topK, 0);
            } else {
                hybridSearchDatas = vectorSearch(repoIds, input, topK, similarity);
            }
        } else if (SearchType.KEYWORD.toString().equalsIgnoreCase(searchType)) {
            //相关度相似值
            if (!(similarity >= 0 && similarity <= Float.MAX_VALUE)) {
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, "similarity值为[0,1]"));
            }
            boolean enableFT = kd.ai.gai.core.service.RepoService.noEnableFT(repoIds);
            if (enableFT) {
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, "全文检索必须具备全文索引"));
            }
            // Unlike the vector branch, the threshold is passed through even when reranking
            // follows, so hits below the raw full-text score are dropped before they reach the
            // reranker.
            hybridSearchDatas = keywordSearch(repoIds, input, topK, similarity);
        } else {
            // Any other type string ends here, for example "SEMANTIC".
            String errMsg = String.format("不支持的检索模式：%s", searchType);
            logger.error("【GPT-接口服务】知识库检索-检索模式参数异常,{}", errMsg);
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_SEARCH_ERR, errMsg));
        }

        //向量或全文单查询统一重排
        if (enableReranker) {
            logger.info("【GPT-接口服务】知识库检索-执行重排序开始");
            // Reranking replaces each score with the reranker's relevance score, keeps the
            // reranker's order and then applies similarity to the new scores.
            return rerankerSearchDatas(rerankerLLmNumber, input, hybridSearchDatas, topK, similarity);
        } else {
            logger.warn("【GPT-接口服务】知识库检索-重排序模型在知识库配置中未开启,不启用重排模型增强处理");
        }
        // Without reranking, the results keep the order and scores produced by the chosen search.
        return hybridSearchDatas;
    }

    //混合查询：向量+全文、混合重排序
    public static List<GaiRepoSearchData> hybridSearch(List<Long> repoIds, String input, int topK, float similarity) {
        //加载当前重排序模型配置
        RerankerConfig rerankerConfig = RerankerConfigService.loadCurrentReranker();
        logger.info("【RAG-混合检索】Reranker-知识库配置，重排模型设置信息：{}", JsonUtil.toJson(rerankerConfig));
        // This method is public, so it checks the reranker switch itself instead of relying on the
        // check in innerSearch.
        boolean used = rerankerConfig.getUsed();
        if (used) {
            List<GaiRepoSearchData> useRerankerDatas = new ArrayList<>();
            logger.info("【RAG-混合检索】全文检索-开始.知识库ID:{},输入:{},topK:{},similarity:{}", JsonUtil.toJson(repoIds), input, topK, similarity);
            // Both searches run with threshold 0, so all of the topK candidates from each side
            // reach the reranker, up to 2 × topK records in total.
            List<GaiRepoSearchData> keywordSearchDatas = keywordSearch(repoIds, input, topK, 0);
            logger.info("【RAG-混合检索】全文检索-结束,知识库ID:{},输入:{}", JsonUtil.toJson(repoIds), input);
            logger.info("【RAG-混合检索】向量检索-开始.知识库ID:{},输入:{},topK:{},similarity:{}", JsonUtil.toJson(repoIds), input, topK, similarity);
            List<GaiRepoSearchData> vectorSearchDatas = vectorSearch(repoIds, input, topK, 0);
            logger.info("【RAG-混合检索】向量检索-结束,知识库ID:{},输入:{}", JsonUtil.toJson(repoIds), input);
            //合并重排
            useRerankerDatas.addAll(keywordSearchDatas);
            // Keyword hits come first, then vector hits, and a chunk found by both appears twice.
            // With topK 5 and two shared chunks there are 10 records here; rerankerSearchDatas
            // passes the rerank request through distinct(), so removing the overlap depends on
            // RerankChunk equality.
            useRerankerDatas.addAll(vectorSearchDatas);
            //重排序
            logger.info("【RAG-混合检索】Reranker-开始.知识库ID:{},输入:{},topK:{},similarity:{}", JsonUtil.toJson(repoIds), input, topK, similarity);
            String serviceNumber = rerankerConfig.getServiceNumber();
            //topK取数之和进行重排序
            List<GaiRepoSearchData> rerankerSearchDatas = rerankerSearchDatas(serviceNumber, input, useRerankerDatas, topK, similarity);
            logger.info("【RAG-混合检索】Reranker-结束,知识库ID:{},输入:{}", JsonUtil.toJson(repoIds), input);
            return rerankerSearchDatas;
        } else {
            String errMsg = "重排序模型在【知识库配置】中未开启";
            logger.error("【RAG-混合检索】混合检索异常,{}", errMsg);
            // A disabled reranker raises REPO_HYBRID_ERR here; innerSearch raises REPO_SEARCH_ERR
            // for the same condition.
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_HYBRID_ERR, errMsg));
        }
    }

    //向量检索
    public static List<GaiRepoSearchData> vectorSearch(List<Long> repoIds, String input, int topK, float similarity) {
        //向量模型数据一定是统一，获取一个数据即可
        long repoId = repoIds.get(0);
        RepoVO repoInfo = kd.ai.gai.core.service.RepoService.getRepoInfo(repoId);
        LLM embeddingModel = repoInfo.getLlm();
        // The metric decides how vectorAlgoSimilarity treats raw scores: only COSINE scores are
        // normalised and checked against similarity.
        VectorMetricType vectorMetricType = repoInfo.getVectorMetricType();
        logger.info("【RAG-向量检索】知识库ID:{},向量模型:{},输入:{},topK:{},similarity:{}", JsonUtil.toJson(repoIds), embeddingModel.getNumber(), input, topK, similarity);
        //返回VDB检索向量相似度匹配的数据
        LinkedHashMap<Long, Float> useChunkInfos = vectorAlgoSimilarity(vectorMetricType, embeddingModel, repoIds, input, topK, similarity);
        // The map's key order is the vector ranking, but the loop below follows the order of the
        // list ChunkService returns.
        List<Chunk> chunkList = ChunkService.getByList(new ArrayList<>(useChunkInfos.keySet()));
        List<GaiRepoSearchData> searchDatas = new ArrayList<>();
        if (chunkList != null && chunkList.size() > 0) {
            for (Chunk chunk : chunkList) {
                long chunkId = chunk.getId();
                // Every fetched id came from this map's keys, so the lookup finds the score
                // computed for that chunk.
                Float vectorSimilarity = useChunkInfos.get(chunkId);
                searchDatas.add(buildRepoSearchData(chunk, vectorSimilarity));
            }
            logger.info("【RAG-向量检索】知识库ID:{}，输入:{},检索结果:{}", JsonUtil.toJson(repoIds), input, JsonUtil.toJson(searchDatas));
        } else {
            logger.warn("【RAG-向量检索】本次未检索到块详情信息数据");
        }
        // An empty list is returned when no chunk rows were found.
        return searchDatas;
    }

    //全文检索
    public static List<GaiRepoSearchData> keywordSearch(List<Long> repoIds, String input, int topK, float score) {
        // The query carries only the repositories, the input and topK; the score threshold is
        // applied locally below and is not sent to the full-text service.
        RepoQueryParam repoQueryParam = new RepoQueryParam(repoIds, input, topK);
        logger.info("【RAG-全文检索】检索参数:{}", JsonUtil.toJson(repoQueryParam));
        List<RepoFulltextData> ftdatas;
        try {
            ftdatas = RepoFulltextService.getInstance().qurey(repoQueryParam);
        } catch (IOException e) {
            logger.error("【RAG-全文检索】ES 连接异常：{}", e.getMessage(), e);
            // An IOException from the full-text service is logged and rethrown as a business
            // exception with REPO_FT_ERR and the exception message.
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, e.getMessage()));
        }
        // The chunk ids keep the full-text service's ranking order.
        List<Long> useChunkIds = ftdatas.stream().map(o -> o.getChunkId()).collect(Collectors.toList());
        logger.info("【RAG-全文检索】ES检索结果 chunkIds:{}", JsonUtil.toJson(useChunkIds));

        List<Chunk> chunkList = ChunkService.getByList(useChunkIds);
        List<GaiRepoSearchData> searchDatas = new ArrayList<>();
        if (chunkList != null && chunkList.size() > 0) {
            // The loop follows ftdatas, so the output keeps the full-text ranking; each hit does a
            // linear scan over chunkList, which stays small because both lists come from topK
            // hits.
            for (RepoFulltextData ftdata : ftdatas) {
                long chunkId = ftdata.getChunkId();
                Optional<Chunk> result = chunkList.stream().filter(c -> chunkId == c.getId()).findFirst();
                if (result.isPresent()) {
                    Chunk chunk = result.get();
                    //全文检测：分值最低可按检索条件
                    float chunkScore = ftdata.getScore();
                    // The threshold is inclusive: a score of 3.2 with a threshold of 3.2 is kept.
                    // With the threshold of 0 used by hybrid search, every hit with a non-negative
                    // score is kept.
                    if (chunkScore >= score) {
                        searchDatas.add(buildRepoSearchData(chunk, chunkScore));
                    }
                } else {
                    // A hit whose chunk row is missing is only logged and is left out of the
                    // results.
                    logger.warn("【RAG-全文检索】全文检索未找到得分值,默认值:0,chunkid:{}", chunkId);
                }
            }
            logger.info("【RAG-全文检索】知识库ID:{}，输入:{},检索结果:{}", JsonUtil.toJson(repoIds), input, JsonUtil.toJson(searchDatas));
        } else {
            logger.warn("【RAG-全文检索】本次未检索到块详情信息数据");
        }
        return searchDatas;
    }


    //向量或全文单查询重排
    @NotNull
    public static List<GaiRepoSearchData> rerankerSearchDatas(String serviceNumber, String input, List<GaiRepoSearchData> useRerankerDatas, int topK, float similarity) {
        logger.info("【RAG-Reranker】重排模型处理待请求数据：{}", JsonUtil.toJson(useRerankerDatas));
        // Null or empty input returns an empty mutable list without calling the reranker.
        if (useRerankerDatas != null && useRerankerDatas.size() > 0) {
            //待重排数据去重
            List<RerankChunk> rerankChunkList = useRerankerDatas.stream().map(o -> new RerankChunk(String.valueOf(o.getChunkId()), o.getChunk())).collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());
            // topK is capped at the number of candidates: topK 10 with 6 distinct chunks sends 6.
            // Only this local parameter changes, not the caller's value.
            if ((rerankChunkList != null) && rerankChunkList.size() < topK) {
                topK = rerankChunkList.size();
                logger.info("【RAG-Reranker】重排模型处理待请求数据，文档数据少于topK,数据变更为：{}", topK);
            }
            RerankMessage rerankMessage = new RerankMessage(serviceNumber, rerankChunkList, input, topK);
            logger.info("【RAG-Reranker】重排模型-数据预处理去重后请求消息体：{}", JsonUtil.toJson(rerankMessage));
            // The reranker is chosen by service number; any error code other than OK throws
            // REPO_SEARCH_ERR with the whole result as JSON in the message.
            ResultRerank resultRerank = RerankService.getRerankServiceInstance(serviceNumber).syncRerank(rerankMessage);
            String errorCode = resultRerank.getErrorCode();
            if (Errors.OK.getCode().equals(errorCode)) {
                logger.info("【RAG-Reranker】重排模型处理返回结果：{}", JsonUtil.toJson(resultRerank));
                //1.取回重排数据
                List<RerankChunk> rerankChunks = resultRerank.getData();
                //2.重排数据转MAP结构
                Map<String, Float> rerankMap = rerankChunks.stream().collect(Collectors.toMap(RerankChunk::getChunkId, RerankChunk::getRelevanceScore, (oldValue, newValue) -> oldValue, LinkedHashMap::new));
                //3.源结构数据覆盖更新类似度
                List<GaiRepoSearchData> processedData = rerankChunks.stream().map(chunk -> {
                    // The matching original record is found by parsing the id back to long and is
                    // changed in place, so the caller's objects now carry the rerank score. When a
                    // chunk appears twice, as after the hybrid merge, only the first occurrence
                    // (the keyword record) is updated and returned.
                    GaiRepoSearchData data = useRerankerDatas.stream().filter(d -> d.getChunkId() == Long.parseLong(chunk.getChunkId())).findFirst().orElse(null);
                    if (data != null && rerankMap.containsKey(chunk.getChunkId())) {
                        //获得实时得分
                        data.setSimilarity(rerankMap.get(chunk.getChunkId()));
                    }
                    // Ids the reranker returns that match no input record become null and are
                    // dropped by the filter.
                    return data;
                }).filter(data -> data != null && data.getSimilarity() >= similarity).collect(Collectors.toList());
                logger.info("【RAG-Reranker】重排模型相似度阈值:{}过滤,后处理结果：{}", similarity, JsonUtil.toJson(processedData));
                // The output keeps the reranker's order, with only scores at or above similarity:
                // with threshold 0.3, scores 0.9, 0.25 and 0.4 keep the first and the third.
                return processedData;
            } else {
                String resultErr = JsonUtil.toJson(resultRerank);
                logger.error("【RAG-Reranker】重排模型调用异常：{}", resultErr);
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_SEARCH_ERR, resultErr));
            }
        } else {
            logger.info("【RAG-Reranker】重排模型处理待请求数据为空，不执行重排");
            // No candidates give an empty list and no reranker call is made.
            return new ArrayList<>(1);
        }
    }


    /**
     * Builds one result record from a chunk row. Each call also looks up the file by chunk id and
     * runs a database query for the file size, so the cost grows with the number of results.
     */
    private static GaiRepoSearchData buildRepoSearchData(Chunk chunk, Float chunkSimilarity) {
        long repositoryId = chunk.getRepositoryId();
        long chunkId = chunk.getId();
        String title = chunk.getTitle();
        String url = chunk.getUrl();
        String chunkContent = chunk.getChunk();
        Long businessId = chunk.getBusinessId();
        int pageNum = chunk.getPage();
        int order = chunk.getOrder();
        GaiRepoSearchData gaiRepoSearchData = new GaiRepoSearchData(chunkId, repositoryId, businessId, chunkContent, pageNum, order);

        // The file is looked up even when the chunk has its own title and URL, because the file's
        // name, path, type and source are copied whenever the file is found.
        RepoFileVO repoFileVO = kd.ai.gai.core.service.RepoService.getFileByChunkId(chunkId);
        // 文件路径、块相似度、文件类型，文件名称、文件路径
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(title) && kd.bos.dataentity.utils.StringUtils.isEmpty(url)) {
            // When the chunk has neither a title nor a URL, a file record is required, and a
            // missing one raises RAG_REPO_CHUNK_EXEIT_ERR. When only one of the two is set, the
            // chunk's values are kept as they are, including the empty one.
            if (repoFileVO == null) {
                throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.RAG_REPO_CHUNK_EXEIT_ERR));
            }
            //文件来源
            String fileSource = repoFileVO.getSource();
            //doc、code来源的文件通过预览服务获取地址
            boolean docFile = "doc".equals(fileSource) || "code".equals(fileSource);
            // Files from the "doc" or "code" source take the file name as title and a
            // preview-service URL built from the stored path; files from other sources use the
            // file's own title and URL.
            if (docFile) {
                String path = repoFileVO.getPath();
                title = repoFileVO.getName();
                url = FilePreviewService.getPreviewUrl(path);
            } else {
                title = repoFileVO.getTitle();
                url = repoFileVO.getUrl();
            }
        } else {
            //如果chunk表记录了路径/链接
            boolean isNextCloud = url != null && url.startsWith("{domainContextUrl}");
            // A URL stored with the "{domainContextUrl}" prefix gets the current domain context
            // URL in place of that prefix, so "{domainContextUrl}/a/b" becomes the domain URL
            // followed by "/a/b". Other URLs are kept unchanged.
            if (isNextCloud) {
                //如果是nextCloud的路径，拼接服务地址
                String domainContextUrl = UrlService.getDomainContextUrl();
                url = url.replaceFirst("\\{domainContextUrl\\}", domainContextUrl);
            }
        }

        gaiRepoSearchData.setTitle(title);
        gaiRepoSearchData.setUrl(url);
        //设置文件相关信息：名称、路径、相似度、文件类型
        if (repoFileVO != null) {
            gaiRepoSearchData.setFileName(repoFileVO.getName());
            gaiRepoSearchData.setFilePath(repoFileVO.getPath());
            gaiRepoSearchData.setFileType(repoFileVO.getFileType());
        }
        gaiRepoSearchData.setFileId(chunk.getFileId());
        if (repoFileVO != null) {
            gaiRepoSearchData.setSource(repoFileVO.getSource());
        }
        // The file size is read from t_gai_repo_doc_manage on the aidb route by the chunk's file
        // id, and is null when no row matches.
        gaiRepoSearchData.setFileSize(DB.query(DBRoute.of("aidb"), "select ffilesize from t_gai_repo_doc_manage where fentryid=?",
                new Object[]{chunk.getFileId()}, rs -> rs.next() ? rs.getLong(1) : null));
        //设置块的相似度
        gaiRepoSearchData.setSimilarity(chunkSimilarity);
        return gaiRepoSearchData;
    }

    /**
     * 根据向量模型、向量算法获得各相似度得分
     * 算法类别：COSINE、IP、L2
     * milvus返回的相似度：
     * IP=[0,...] 值越大越相似
     * COSINE=[-1,1] 需要执行转换=[0,1] 值越大越相似
     * L2=[0,...] 值越小越相似
     */
    private static LinkedHashMap<Long, Float> vectorAlgoSimilarity(VectorMetricType vectorMetricType, LLM embeddingModel, List<Long> repoIdList, String userInput, int topk, float similarity) {
        // A null embedding model is rejected before any embedding call.
        if (embeddingModel == null) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, "向量模型不为空"));
        }
        logger.info("【RAG】查询可用块数据,参数 llm:{},repoIds:{},input:{},topk:{},similarity:{}", embeddingModel.getNumber(), JSON.toJSON(repoIdList), userInput, topk, similarity);
        // The input is embedded as a one-element list, so the query vector is the first vector of
        // the result.
        Result4Embedding result4Embedding = EmbeddingServiceFactory.getExecutor(embeddingModel, vectorMetricType).embedding(Collections.singletonList(userInput));
        if (!result4Embedding.getCode().equals(Errors.OK.getCode())) {
            // A non-OK embedding result becomes an exception that carries the embedding service's
            // own code and message.
            throw new KDBizException(new ErrorCode(result4Embedding.getCode(), result4Embedding.getErrMsg()), result4Embedding.getErrMsg());
        }
        List<Float> inputVector = result4Embedding.getVectorList().get(0);
        if (inputVector == null || inputVector.isEmpty()) {
            logger.error(Errors.EMBEDDING_ERROR.getMessage());
            throw new KDBizException(Errors.EMBEDDING_ERROR);
        }
        LinkedHashMap<Long, Float> useChunkInfos = new LinkedHashMap<>();

        // Two back ends are used: the platform VDB store when MilvusService.enableVDB() is true,
        // otherwise the Milvus executor. Both are asked for topk hits across the given
        // repositories.
        if (MilvusService.enableVDB()) {
            logger.info("search vdb type by bos-vdb");
            CollectionData collectionData = VDBServiceManager.getStore(embeddingModel, vectorMetricType).search(inputVector,repoIdList,topk);
            if(collectionData != null){
               List<VDBResult> vdbResults = VDBServiceConverter.toSearchVDBResults(collectionData);
               if(vdbResults != null && !vdbResults.isEmpty()){
                   // 获取搜索结果

                   for (VDBResult vdbResult:vdbResults){
                       // 获取键值对中的值
                       long key = vdbResult.getId();
                       // IP and L2 hits all get a fixed score of 1 and are never checked against
                       // similarity; for example, an L2 hit at distance 0.8 is stored as 1.0.
                       float value = 1.f;
                       if (VectorMetricType.COSINE == vectorMetricType) {
                           float milvusScore = vdbResult.getScore();
                           if (milvusScore == 1f) {
                               value = milvusScore;
                           } else {
                               // A cosine score in [-1,1] is mapped to [0,1] as (1 + s) / 2: 0.6
                               // becomes 0.8 and -0.2 becomes 0.4. An exact 1 stays 1, and the
                               // threshold check is inclusive.
                               value = ((1 + milvusScore) / 2);
                           }
                           if (value >= similarity) {
                               useChunkInfos.put(key, value);
                           }
                       } else {
                           useChunkInfos.put(key, value);
                       }
                   }
               }
            }

        } else {
            logger.info("search vdb type by gai-vdb");

            SearchResults searchResults = MilvusService.getExecutor(embeddingModel, vectorMetricType).search(inputVector, repoIdList, topk);
            if (searchResults != null) {
                // Ids are read from the integer id field of the Milvus result, and the scores
                // below are matched to them by position.
                List<Long> ids = searchResults.getResults().getIds().getIntId().getDataList();
                logger.info("【RAG】:检索块IDS:{}", ids);
                if (ids != null && ids.size() > 0) {
                    SearchResultsWrapper searchWrapper = new SearchResultsWrapper(searchResults.getResults());
                    // Index 0 selects the scores of the only query vector sent.
                    List<SearchResultsWrapper.IDScore> idScores = searchWrapper.getIDScore(0);
                    int size = idScores.size();
                    for (int i = 0; i < size; i++) {
                        Long key = ids.get(i);
                        SearchResultsWrapper.IDScore idScore = idScores.get(i);
                        float value = 1;
                        if (VectorMetricType.COSINE == vectorMetricType) {
                            float milvusScore = idScore.getScore();
                            if (milvusScore == 1f) {
                                value = milvusScore;
                            } else {
                                value = ((1 + milvusScore) / 2);
                            }
                            if (value >= similarity) {
                                useChunkInfos.put(key, value);
                            }
                        } else {
                            //加权或不启用相似度处理逻辑，返回数据
                            useChunkInfos.put(key, value);
                        }
                    }
                    // The Milvus path returns here with the filled map; the VDB path and a Milvus
                    // search with no ids fall through to the log below, and with no hits the map
                    // is empty.
                    return useChunkInfos;
                } else {
                    logger.warn("【RAG】本次未检索到块数据");
                }
            }
        }
        // The map's insertion order follows the back end's hit order, and vectorSearch uses its
        // keys as the chunk ids to fetch.
        logger.info("【RAG】块向量库-当前库计算类型:{},得分情况:{},", vectorMetricType, useChunkInfos);
        return useChunkInfos;
    }

}
