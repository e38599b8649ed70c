/*
 * Writes and reads knowledge text chunks in the "gai_text_chunk" entity. insert maps each Chunk to
 * a new record with status "A" and the length of its text, and saves them all in one call. The
 * batch methods let a caller keep adding to one list and flush it only when its size is a multiple
 * of 100, unless the rule is switched off; the list is cleared after each write. Reads load
 * records by id, and getByListWithTaskCache prefers the retrieval results cached for a session and
 * task, falling back to the database.
 */
package kd.ai.gai.core.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.repo.CustomGaiRepoSearchData;
import kd.ai.gai.core.engine.EngineCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 知识块服务类
 *
 */
public class ChunkService {

    private static final Log logger = LogFactory.getLog(ChunkService.class);
    // 表示本服务类批量操作的最小批量条数
    private static final int batchInsertSize = 100;


    /**
     * 插入知识块
     */
    public static void insert (List<Chunk> chunkList) {
        // A null or empty list writes nothing.
        if (null == chunkList || chunkList.isEmpty()) {
            return;
        }

        DynamicObject[] objects = new DynamicObject[chunkList.size()];
        for (int i = 0; i < chunkList.size(); i++) {
            Chunk chunk = chunkList.get(i);
            DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject("gai_text_chunk");
            dObj.set("repoid", chunk.getRepositoryId());
            dObj.set("fileid", chunk.getFileId());
            dObj.set("pageid", chunk.getPage());
            dObj.set("order", chunk.getOrder());
            dObj.set("source", chunk.getSource());
            dObj.set("businessId", chunk.getBusinessId());
            dObj.set("title", chunk.getTitle());
            dObj.set("url", chunk.getUrl());
            dObj.set("status", "A");
            dObj.set("content_tag", chunk.getChunk());
            dObj.set("code_content_tag", chunk.getKdCode());
            // getChunk() must not be null, since its character count is stored alongside the text.
            dObj.set("strigtotal", chunk.getChunk().length());
            objects[i] = dObj;
        }
        SaveServiceHelper.save(objects);
    }

    /**
     * 批量将文本块信息保存到数据库中
     */
    public static boolean batchInsert(List<Chunk> chunkList) {
        // Passing true switches the size rule off, so any non-empty list is written.
        return batchConditionInsert(chunkList, true);
    }

    /**
     * 批量将文本块信息保存到数据库中
     */
    public static boolean batchConditionInsert(List<Chunk> chunkList) {
        return batchConditionInsert(chunkList, false);
    }

    /**
     * Returns true only after a write. Example with the rule on: 250 chunks return false and
     * nothing is saved, while 200 chunks are saved and the caller's list is emptied for reuse.
     */
    public static boolean batchConditionInsert(List<Chunk> chunkList, boolean offBatchRule) {
        if (null == chunkList || chunkList.isEmpty()) {
            return false;
        }
        int count = chunkList.size();
        if (count % batchInsertSize != 0 && !offBatchRule) {
            return false;
        }

        insert(chunkList);
        chunkList.clear();
        return true;
    }


    /**
     * 根据chunkId获取chunk详情
     */
    public static Chunk getChunkInfoById(Long chunkId) {
        MainEntityType chunkTextType = MetadataServiceHelper.getDataEntityType("gai_text_chunk");
        DynamicObject chunkInfo = BusinessDataServiceHelper.loadSingle(chunkId, chunkTextType);
        // A blank code text becomes null in the returned Chunk; getByList does the same.
        String kdCode = chunkInfo.getString("code_content_tag");
        Chunk chunk = new Chunk((Long) chunkInfo.getPkValue(), chunkInfo.getLong("repoid"), chunkInfo.getLong("fileid"), chunkInfo.getInt("pageid"),
                chunkInfo.getInt("order"), chunkInfo.getString("content_tag"), StringUtils.isBlank(kdCode) ? null : kdCode,
                chunkInfo.getLong("businessId"), chunkInfo.getString("title"), chunkInfo.getString("url"), chunkInfo.getString("source"));
        return chunk;
    }

    /**
     * 根据chunkId获取fileId
     */
    public static Long getFileIdByChunkId(Long chunkId) {
        // Returns null when no record has this id.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(chunkId,"gai_text_chunk");
        if(obj == null){
            return null;
        }
        return obj.getLong("fileid");
    }

    public static List<Chunk> getByListWithTaskCache(List<Long> chunkIdList, String chatSessionId, String taskId, String cacheTag){
        List<Chunk> chunks = new ArrayList<>();
        String retrievalContent = "";
        // The cache is consulted only when both the session id and the task id are non-empty; the
        // key is cacheTag followed by taskId.
        if (StringUtils.isNotEmpty(chatSessionId) && StringUtils.isNotEmpty(taskId)) {
            // 从缓存获取里边的chunks文本信息
            retrievalContent = EngineCache.getAppCache(chatSessionId).get(cacheTag + taskId, String.class);
        }
        logger.info("从缓存获取chunks：{}" , retrievalContent);
        // When cached results exist, only entries whose chunk id is in chunkIdList are kept, the
        // first occurrence per id, in cache order; code text and business id are not filled. If
        // none match, the result is empty and the database is not queried.
        if (StringUtils.isNotEmpty(retrievalContent)) {
            List<CustomGaiRepoSearchData> gaiRepoSearchDatas = JSON.parseArray(retrievalContent, CustomGaiRepoSearchData.class);
            Set<Long> chunkSet = new HashSet<>();
            for (CustomGaiRepoSearchData gaiRepoSearchData : gaiRepoSearchDatas) {
                Long chunkId = gaiRepoSearchData.getChunkId();
                boolean isTargetChunk = chunkIdList.contains(chunkId);
                if (isTargetChunk) {
                    //判断是否重复
                    boolean addStatus = chunkSet.add(chunkId);
                    if (addStatus) {
                        Chunk chunk = new Chunk();
                        chunk.setId(gaiRepoSearchData.getChunkId());
                        chunk.setRepositoryId(gaiRepoSearchData.getRepoId());
                        chunk.setFileId(gaiRepoSearchData.getFileId());
                        chunk.setPage(gaiRepoSearchData.getPageNum());
                        chunk.setOrder(gaiRepoSearchData.getOrder());
                        chunk.setChunk(gaiRepoSearchData.getChunk());
                        chunk.setTitle(gaiRepoSearchData.getTitle());
                        chunk.setUrl(gaiRepoSearchData.getUrl());
                        chunk.setSource(gaiRepoSearchData.getSource());
                        chunks.add(chunk);
                    }
                }
            }
        } else {
            // The database is used only when the cache entry is missing or empty.
            chunks = getByList(chunkIdList);
            logger.info("从缓存获取chunks为空，从数据库获取chunks: {}", chunks);
        }
        return chunks;
    }

    /**
     * 根据chunkId集合获取chunk集合
     */
    public static List<Chunk> getByList(List<Long> chunkIdList) {
        List<Chunk> chunks = new ArrayList<>();
        // A null or empty id list returns an empty list without a load.
        if (chunkIdList != null && chunkIdList.size() > 0) {
            Long[] ids = chunkIdList.toArray(new Long[]{});
            MainEntityType chunkTextType = MetadataServiceHelper.getDataEntityType("gai_text_chunk");
            DynamicObject[] dChunks = BusinessDataServiceHelper.load(ids, chunkTextType);
            for (DynamicObject chunkInfo : dChunks) {
                String kdCode = chunkInfo.getString("code_content_tag");
                Chunk chunk = new Chunk((Long) chunkInfo.getPkValue(), chunkInfo.getLong("repoid"), chunkInfo.getLong("fileid"), chunkInfo.getInt("pageid"),
                        chunkInfo.getInt("order"), chunkInfo.getString("content_tag"), StringUtils.isBlank(kdCode) ? null : kdCode,
                        chunkInfo.getLong("businessId"), chunkInfo.getString("title"), chunkInfo.getString("url"), chunkInfo.getString("source"));
                chunks.add(chunk);
            }
        }
        return chunks;
    }

    /**
     * 根据chunkId集合获取chunk集合
     */
    public static List<Chunk> getSimpleChunkByIds(List<Long> chunkIdList) {
        List<Chunk> chunks = new ArrayList<>();
        if (chunkIdList != null && chunkIdList.size()>0) {
            Long[] ids = chunkIdList.toArray(new Long[]{});
            MainEntityType chunkTextType = MetadataServiceHelper.getDataEntityType("gai_text_chunk");
            DynamicObject[] dChunks = BusinessDataServiceHelper.load(ids, chunkTextType);
            for(DynamicObject dChunk : dChunks) {
                // Only id, repository, file, page and order are filled; no text is loaded into the
                // Chunk.
                Chunk chunk = new Chunk((Long) dChunk.getPkValue(), dChunk.getLong("repoid"), dChunk.getLong("fileid"), dChunk.getInt("pageid"), dChunk.getInt("order"));
                chunks.add(chunk);
            }
        }

        return chunks;
    }
}
