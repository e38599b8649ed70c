/*
 * Converts vector search hits into VDBResult lists from either of two sources. The CollectionData
 * overload reads each row's id and score with per-row fallbacks, and keeps one result per row even
 * when neither can be read. The Milvus SearchResults overload pairs the flat integer id list with
 * the scores of the first query's hits by position.
 */
package kd.ai.gai.core.service.vdb.service;

import io.milvus.grpc.SearchResults;
import io.milvus.response.SearchResultsWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.service.vdb.VDBResult;
import kd.ai.vdb.objects.CollectionData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VDBService collectionData conver to List<VDBResult>
 */
public class VDBServiceConverter {
    private static final Logger logger = LoggerFactory.getLogger(VDBServiceConverter.class);
    // 从kdbvdb获取的数据 转换为 VDBResult
    public static List<VDBResult> toSearchVDBResults(CollectionData collectionData) {
        // Null or empty input yields an empty list.
        if (collectionData == null || collectionData.size() == 0) {
            logger.debug("Empty CollectionData, returning empty result list");
            return Collections.emptyList();
        }

        List<VDBResult> results = new ArrayList<>(collectionData.size());

        for (int i = 0; i < collectionData.size(); i++) {
            // Added even when the id or score lookup fails, so the output keeps one entry per row
            // with whatever fields were set.
            VDBResult result = new VDBResult();

            // 尝试获取ID
            try {
                Object idObj = null;
                
                // Same id resolution as VDBService.searchIds: the declared id field first, then an
                // _id column.
                if (collectionData.getMeta().getIdField() != null) {
                    idObj = collectionData.getId(i);
                } else if (collectionData.getMeta().contains("_id")) {
                    idObj = collectionData.getValue(i, "_id");
                }
                
                if (idObj != null) {
                    if (idObj instanceof String) {
                        try {
                            // A numeric string such as "42" gives 42; a non-numeric one falls back
                            // to its hashCode.
                            result.setId(Long.parseLong((String) idObj));
                        } catch (NumberFormatException e) {
                            result.setId(idObj.hashCode());
                        }
                    } else if (idObj instanceof Number) {
                        result.setId(((Number) idObj).longValue());
                    }
                }
            } catch (Exception e) {
                logger.debug("Unable to get ID for row {}: {}", i, e.getMessage());
            }

            // 尝试获取分数
            try {
                Object scoreObj = null;
                
                // The score column is the meta's score field if one is declared, else _score; a
                // value that is not a Number leaves the score unset.
                if (collectionData.getMeta().getScoreField() != null) {
                    scoreObj = collectionData.getValue(i, collectionData.getMeta().getScoreField().getName());
                } else if (collectionData.getMeta().contains("_score")) {
                    scoreObj = collectionData.getValue(i, "_score");
                }
                
                if (scoreObj instanceof Number) {
                    result.setScore(((Number) scoreObj).floatValue());
                }
            } catch (Exception e) {
                logger.debug("Unable to get score for row {}: {}", i, e.getMessage());
            }

            results.add(result);
        }

        return results;
    }

    // 从Milvus获取的数据 转换为 VDBResult
    public static List<VDBResult> toSearchVDBResults(SearchResults searchResults) {
        if (searchResults == null) {
            logger.debug("Empty CollectionData, returning empty result list");
            return Collections.emptyList();
        }

        // Only integer ids are read from the result.
        List<Long> ids = searchResults.getResults().getIds().getIntId().getDataList();
        if (ids != null && ids.size() > 0){
            List<VDBResult> results = new ArrayList<>(ids.size());
            SearchResultsWrapper searchWrapper = new SearchResultsWrapper(searchResults.getResults());
            // Scores are taken for query index 0 only, and the loop runs over that hit count while
            // indexing the flat id list. Ids and scores therefore line up when a single query
            // vector was searched; e.g. three hits pair ids[0..2] with scores[0..2].
            List<SearchResultsWrapper.IDScore> idScores = searchWrapper.getIDScore(0);
            int size = idScores.size();
            for (int i = 0; i < size; ++i){
                Long chunkId = ids.get(i);
                SearchResultsWrapper.IDScore idScore = idScores.get(i);
                float score = idScore.getScore();
                VDBResult result = new VDBResult(chunkId, score);
                results.add(result);
            }
            return results;
        }
        // Reached when the id list is null or empty.
        logger.debug("Empty SearchResults IDS, returning empty result list");
        return Collections.emptyList();
    }
}
