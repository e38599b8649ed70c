/*
 * Turns chunk ids that a model writes into its streamed answer into superscript citation numbers,
 * and keeps the citation list for each task. getSupKnowledgeIndex splits the text, and for each
 * part useCitationChunk finds the ids present and the cached state is loaded. Each chunk is then
 * resolved to a web or repository file source, getSupOrder assigns numbers, and the state is
 * written back to EngineCache under "usedKnowledge" and "usedKnowledge_chunk" plus the task id.
 * Because every part reloads and resaves that state, numbering continues across parts and stream
 * segments of one task. getCitationInfo and boxCitationInfoToAPIService read the stored list back,
 * while getFileIndex keeps a separate per-file numbering under "usedFileIds".
 */
package kd.ai.gai.core.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.FilePreviewParams;
import kd.ai.gai.core.domain.dto.repo.CustomGaiRepoSearchData;
import kd.ai.gai.core.domain.vo.APIReferenceData;
import kd.ai.gai.core.domain.vo.KnowledgeCitationData;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.service.ChunkService;
import kd.ai.gai.core.service.FilePreviewService;
import kd.ai.gai.core.service.RepoService;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;

import org.jetbrains.annotations.NotNull;

/**
 *
 * 知识库 大模型生成时 内容引用
 */
public class KnowledgeCitationHelper {
    private final static Log logger = LogFactory.getLog(KnowledgeCitationHelper.class);

    /**
     * 流式输出时，实时给输出内容打角标
     *
     * @param chunkIdList
     * @param targetContent current match content
     */
    public static String getSupKnowledgeIndex(String chatSessionId, String taskId, List<Long> chunkIdList, String targetContent) {
        // A null or empty id list returns the text untouched, with no cache access.
        if (chunkIdList != null && !chunkIdList.isEmpty()) {
            StringBuilder supMsgBuild = new StringBuilder();
            // Each part is converted on its own and the results are concatenated without the
            // separator, so the separator never reaches the output.
            String[] contents = targetContent.split("########"); //多规则返回。
            for (String content : contents) {
                String contentSupMsg = getSupKnowledgeIndexByIdentifier(chatSessionId, taskId, chunkIdList, content);
                supMsgBuild.append(contentSupMsg);
            }
            logger.info("知识引用转换前：{},转换后信息：{}", targetContent, supMsgBuild.toString());
            return supMsgBuild.toString();
        }
        return targetContent;
    }

    private static String getSupKnowledgeIndexByIdentifier(String chatSessionId, String taskId, List<Long> chunkIdList, String content) {
        // Empty parts, such as those between consecutive separators, yield an empty string.
        if (StringUtils.isEmpty(content)){ // 容错
            return "" ;
        }
        // Only ids actually present in this part are kept, ordered by where they first appear, so
        // numbers are handed out left to right.
        ArrayList<Long> citationChunkIds = useCitationChunk(chunkIdList, content);
        if(citationChunkIds.isEmpty()) {// 不存在知识片段标识 （chunk），直接返回，不再执行下面业务。
            return content;
        }
        logger.info("真实引用的块信息：{}。", JSON.toJSON(citationChunkIds));
        // The state is reloaded for each part, so state saved by an earlier part or stream segment
        // is extended rather than restarted.
        Map<Integer, KnowledgeCitationData> citationInfo = getStreamCitationInfoByCache(chatSessionId, taskId);
        Map<Integer, KnowledgeCitationData.ChunkItem> chunkCitationInfo = getStreamChunkCitationInfoByCache(chatSessionId, taskId);
        List<Chunk> chunks = ChunkService.getByListWithTaskCache(citationChunkIds, chatSessionId, taskId, "needcachedKnowledge");
        logger.info("知识分块信息：{}", JSON.toJSON(chunks));

        // If no chunk can be loaded, the part is returned with its raw ids still in it and nothing
        // is saved.
        if (chunks != null && !chunks.isEmpty()) {
            Set<Integer> orderSet = new HashSet<>();
            for (Long chunkId : citationChunkIds) {
                //根据chunkId找到对应的文件
                for (Chunk chunk : chunks) {
                    if (chunkId.equals(chunk.getId())) {
                        long repositoryId = chunk.getRepositoryId();
                        String title = chunk.getTitle(); // web会直接放上。
                        String url = chunk.getUrl(); // web会直接放上。
                        long fileId = chunk.getFileId();
                        int page = chunk.getPage();
                        int order;

                        // A chunk carrying both a title and a url is cited from its own fields
                        // with no file type, so its page is recorded as -1.
                        if (StringUtils.isNotEmpty(title) && StringUtils.isNotEmpty(url)){ // Web来源会有title，url，source
                            String source = chunk.getSource(); // 来源

                            order = getSupOrder(citationInfo, chunkCitationInfo, repositoryId, fileId, chunkId, source, title, url, "", page);

                        }else{ // 知识库分段可能没有title。
                            // Other chunks are cited through their repository file, so chunks of
                            // the same file resolve to the same title and url and share one
                            // file-level entry.
                            RepoFileVO repoFileVO = RepoService.getFileByChunkId(chunkId);
                            if (repoFileVO == null) {
                                // A chunk with no file record is cited with its own title, url and source.
                                order = getSupOrder(citationInfo, chunkCitationInfo, repositoryId, fileId, chunkId, chunk.getSource(), title, url, "", page);
                            } else {
                                String source = repoFileVO.getSource();  // 来源，

                                title = repoFileVO.getTitle(); //统一用title 和 url ,没有title走name和path
                                url = repoFileVO.getUrl();
                                String fileType = repoFileVO.getFileType();

                                // Without a title, the file name and path stand in, and that pair
                                // feeds the title-plus-url key in getSupOrder.
                                if (StringUtils.isEmpty(title)){
                                    title = repoFileVO.getName();
                                    url = repoFileVO.getPath();
                                }

                                order = getSupOrder(citationInfo, chunkCitationInfo, repositoryId, fileId, chunkId, source, title, url, fileType, page);
                            }
                        }

                        // orderSet is local to this part, and getSupOrder returns the chunk
                        // number, so a number already written in this part is not written twice.
                        boolean addStatus = orderSet.add(order);
                        logger.info("序号判断：status = {}, order = {}", addStatus, order);
                        if (addStatus) { // 序号首次出现才替换为角标。
                            String supMsg = "<sup>[" + order + "]</sup>";
                            // The id is used as a regex, which matches it literally because it is
                            // only digits, and every occurrence in the part is replaced.
                            content = content.replaceAll(chunkId + "", supMsg);
                        } else {
                            content = content.replaceAll(chunkId + "", ""); // 序号已存在，删除该块标识
                        }
                        break;
                    }
                }
            }
            orderSet.clear();
            // These removals apply to the whole part, not only around the markers, so "A, B"
            // becomes "AB". They run only when at least one chunk was loaded.
            content = content.replaceAll(",", "")
                    .replaceAll("，", "")
                    .replaceAll(" ", "");
            // Saving both maps lets the next part or segment continue numbering from here, and
            // lets getCitationInfo read the final list.
            EngineCache.getAppCache(chatSessionId).put("usedKnowledge" + taskId, JSON.toJSONString(citationInfo));
            EngineCache.getAppCache(chatSessionId).put("usedKnowledge_chunk" + taskId, JSON.toJSONString(chunkCitationInfo));
        }
        return content;
    }

    @NotNull
    public static ArrayList<Long> useCitationChunk(List<Long> chunkIdList, String streamRepoBuffer) {
        // Keyed by first index, the TreeMap yields ids in text order: ids [7, 5] in "see 5 then 7"
        // give [5, 7]. Ids absent from the text are dropped. If two ids first occur at the same
        // index, as when one id's digits begin the other, the later one in the list replaces the
        // earlier.
        TreeMap<Integer, Long> chunkIds = new TreeMap<>();

        for (Long chunkId : chunkIdList) {

            int index = streamRepoBuffer.indexOf(chunkId + "");
            if (index >= 0) {
                chunkIds.put(index, chunkId);
            }
        }
        ArrayList<Long> citationChunkIds = new ArrayList<>(chunkIds.values());
        return citationChunkIds;
    }

    /**
     * 流式输出时 根据缓存获取已经的知识引用角标信息。
     *
     * @param chatSessionId 当前聊天会话id
     * @param taskId        任务id
     */
    @NotNull
    public static Map<Integer, KnowledgeCitationData> getStreamCitationInfoByCache(String chatSessionId, String taskId) {
        // The map starts empty, so a missing entry or unreadable JSON gives an empty map, which
        // the next save overwrites. A LinkedHashMap keeps file entries in the order their numbers
        // were assigned.
        Map<Integer, KnowledgeCitationData> quoteInfo = new LinkedHashMap<>(16);
        String usedChunkStr = EngineCache.getAppCache(chatSessionId).get("usedKnowledge" + taskId, String.class);

        if (StringUtils.isNotEmpty(usedChunkStr)) {
            try {
                // The TypeReference turns the JSON object's string keys back into the Integer hash
                // keys that getSupOrder looks up.
                quoteInfo = JSON.parseObject(usedChunkStr, new TypeReference<LinkedHashMap<Integer, KnowledgeCitationData>>() {
                }, new Feature[0]);
            }catch (Exception e){
                logger.error("错误定位，usedChunkInfos:{}", usedChunkStr, e);
            }

        }
        return quoteInfo;
    }

    @NotNull
    public static Map<Integer, KnowledgeCitationData.ChunkItem> getStreamChunkCitationInfoByCache(String chatSessionId, String taskId) {
        Map<Integer, KnowledgeCitationData.ChunkItem> quoteChunkInfo = new LinkedHashMap<>(16);
        String usedChunkStr = EngineCache.getAppCache(chatSessionId).get("usedKnowledge_chunk" + taskId, String.class);
        if (StringUtils.isNotEmpty(usedChunkStr)) {
            try {
                quoteChunkInfo = JSON.parseObject(usedChunkStr, new TypeReference<LinkedHashMap<Integer, KnowledgeCitationData.ChunkItem>>() {
                }, new Feature[0]);
            }catch (Exception e){
                logger.error("块引用错误定位，usedChunkInfos:{}", usedChunkStr, e);
            }

        }
        return quoteChunkInfo;
    }

    /**
     * 根据缓存中的检索结果，缓存文件预览参数。
     *
     * @param chatSessionId 当前聊天会话id
     * @param cacheTag      检索结果缓存标识
     * @param taskId        任务id
     */
    public static void cacheFilePreviewParams(String chatSessionId, String cacheTag, String taskId) {
        // Reads retrieval results cached under cacheTag plus the task id, and stores each file's
        // name, type and size under "filePreview" plus the file id in the file cache.
        String retrievalContent = EngineCache.getAppCache(chatSessionId).get(cacheTag + taskId, String.class);
        logger.info("从缓存获取chunks，用于缓存文件预览参数：{}", retrievalContent);
        if (StringUtils.isNotEmpty(retrievalContent)) {
            List<CustomGaiRepoSearchData> gaiRepoSearchDatas = JSON.parseArray(retrievalContent, CustomGaiRepoSearchData.class);
            Set<Long> fileIdSet = new HashSet<>(gaiRepoSearchDatas.size());
            for (CustomGaiRepoSearchData gaiRepoSearchData : gaiRepoSearchDatas) {
                Long fileId = gaiRepoSearchData.getFileId();
                String cachedFileStr = EngineCache.getAppCacheForFile().get("filePreview" + fileId, String.class); // 应用缓存。
                boolean addStatus = fileIdSet.add(gaiRepoSearchData.getFileId()); // 当前是否首次出现

                // The first occurrence of each file in this call always rewrites its entry, while
                // repeats rewrite only if the entry is empty. For example, files A, A, B with A
                // already cached write A once and B once.
                if (StringUtils.isEmpty(cachedFileStr) || addStatus) {
                    FilePreviewParams filePreviewParams = new FilePreviewParams();
                    filePreviewParams.setFileName(gaiRepoSearchData.getFileName());
                    filePreviewParams.setFileType(gaiRepoSearchData.getFileType());
                    filePreviewParams.setSize(gaiRepoSearchData.getFileSize());
                    String fileJson = JSON.toJSONString(filePreviewParams);
                    EngineCache.getAppCacheForFile().put("filePreview" + fileId, fileJson);
                    logger.info("文件预览参数加入缓存: fileId = {}, FileJson: {}", fileId, fileJson);
                } // else 存在 不每次添加。
            }
        }
    }


    public static int getSupOrder(Map<Integer, KnowledgeCitationData> quoteInfo,
                                  Map<Integer, KnowledgeCitationData.ChunkItem> quoteChunkInfo,
                                  long repoId,
                                  long fileId, long chunkId, String source,
                                  String title,
                                  String url,
                                  String fileType,
                                  int page) {
        // Both counters start at the current map size, so a new file or chunk gets size plus one.
        // With empty maps, a first chunk gets file 1 and chunk 1; a second chunk of the same file
        // keeps file 1 but gets chunk 2.
        int order = quoteInfo.size(); // 知识文件。
        int chunkOrder = quoteChunkInfo.size();   // 知识块
        // Files are identified by the hash of the trimmed title joined to the trimmed url. Title
        // and url must therefore be non-null, and two sources with equal title and url share one
        // entry.
        int titleUrlHash = (title.trim() + url.trim()).hashCode(); // url 用于区分

        int chunkHash = (chunkId + "").hashCode(); // 知识块 对应 hash缓存id 。

        boolean exit = quoteInfo.containsKey(titleUrlHash);
        if (!exit) {
            order++;
            KnowledgeCitationData citationData = new KnowledgeCitationData(repoId, fileId, title, url, source, order);
            quoteInfo.put(titleUrlHash, citationData);
        }

        exit = quoteChunkInfo.containsKey(chunkHash);
        if (exit) {
            KnowledgeCitationData.ChunkItem chunkItem = quoteChunkInfo.get(chunkHash);
            // A chunk seen before keeps its earlier number and is not added to any file's list
            // again.
            chunkOrder = chunkItem.getChunkOrder();
        } else {
            chunkOrder++;
            KnowledgeCitationData.ChunkItem newChunkItem = new KnowledgeCitationData.ChunkItem(chunkOrder, chunkId);
            // Page numbers are kept only for "pdf" files; all others record -1.
            if (StringUtils.isNotEmpty(fileType) && fileType.equals("pdf")) {
                newChunkItem.setPage(page);
            } else {
                newChunkItem.setPage(-1);
            }
            // This entry always exists here, because it was inserted above when missing.
            KnowledgeCitationData item = quoteInfo.get(titleUrlHash);
            List<KnowledgeCitationData.ChunkItem> chunkItems = item.getChunkItems();
            chunkItems.add(newChunkItem);
            quoteChunkInfo.put(chunkHash, newChunkItem);
        }
        // The returned number is the chunk number, not the file number, so each distinct chunk
        // gets its own superscript.
        return chunkOrder;
    }


    // 返回当前的引用集合。直接给当前对话用。
    public static List<KnowledgeCitationData> getCitationInfo(String chatSessionId, String taskId) {
        // Returns an empty list when nothing has been cited yet for this task.
        Map<Integer, KnowledgeCitationData> quoteInfo = getStreamCitationInfoByCache(chatSessionId, taskId);
        return new ArrayList<>(quoteInfo.values());
    }


    /**
     * 转换成APIService 要求的数据
     */
    public static List<APIReferenceData> boxCitationInfoToAPIService(List<KnowledgeCitationData> citationDatas) {
        if (citationDatas != null && !citationDatas.isEmpty()) {
            List<APIReferenceData> webItems = new ArrayList<>(citationDatas.size());
            for (KnowledgeCitationData citationData : citationDatas) {
                Long repoId = citationData.getRepoId();
                String title = citationData.getTitle();
                String source = citationData.getSource();
                String linkUrl = citationData.getLinkUrl();
                int order = citationData.getOrder();

                APIReferenceData mSkcDta;
                // "doc" and "code" sources are mapped to a preview URL built from linkUrl; all
                // other sources keep linkUrl.
                if ("doc".equals(source) || "code".equals(source)) { //  直接是 category （文件）/source （网页）
                    String previewPath = FilePreviewService.getPreviewUrl(linkUrl);
                    mSkcDta = new APIReferenceData(repoId, title, previewPath, order);
                } else {
                    String url = linkUrl;
                    // A leading {domainContextUrl} placeholder is replaced with the current domain
                    // context URL. The braces are escaped because replaceFirst takes a regex.
                    boolean isNextCloud = url.startsWith("{domainContextUrl}");
                    if (isNextCloud) {
                        String domainContextUrl = UrlService.getDomainContextUrl();
                        url = url.replaceFirst("\\{domainContextUrl\\}", domainContextUrl);

                    }
                    mSkcDta = new APIReferenceData(repoId, title, url, order);
                }
                webItems.add(mSkcDta);
            }
            return webItems;
        }
        return Collections.emptyList();
    }

    public static Integer getFileIndex(String chatSessionId, String taskId, List<Long> chunkIdList, String streamRepoBuffer) {
        Long thisChunkId = null;
        // Unlike useCitationChunk, this takes the first id in list order that occurs in the
        // buffer, not the first in text order.
        for (Long chunkId : chunkIdList) {
            if (streamRepoBuffer.contains(chunkId + "")) {
                thisChunkId = chunkId;
                break;
            }
        }
        if (null==thisChunkId){
            return null;
        }

        // File numbers are 1-based positions in the cached "usedFileIds" list. With [10, 20]
        // cached, a chunk of file 20 returns 2, while file 30 is appended and returns 3.
        Long fileId = ChunkService.getFileIdByChunkId(thisChunkId);
        List<Long> fileIdList = new ArrayList<>();
        String usedFileIds = EngineCache.getAppCache(chatSessionId).get("usedFileIds"+taskId, String.class);
        if (StringUtils.isNotEmpty(usedFileIds)) {
            fileIdList = JSON.parseArray(usedFileIds, Long.class);
        }
        int fileIdIndex = fileIdList.indexOf(fileId);
        if (fileIdIndex != -1) {
            return fileIdIndex + 1;
        }

        fileIdList.add(fileId);
        logger.info("错误定位，thisChunk:{},fileId:{} ", thisChunkId, fileId , JSON.toJSON(fileIdList));

        // The list is saved only when a new file is appended; a known file returns its number
        // without a write.
        EngineCache.getAppCache(chatSessionId).put("usedFileIds"+taskId, JSON.toJSONString(fileIdList));
        return fileIdList.size();
    }


}
