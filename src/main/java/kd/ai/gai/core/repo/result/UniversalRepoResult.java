/*
 * Converts knowledge management retrieval results from a fastjson array into nested Items carrying
 * chunk id, text, order and score, exposed through RepoSearchResult. convertToItems rebuilds the
 * list from scratch, and setItems stores a list as given.
 */
package kd.ai.gai.core.repo.result;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.flow.param.converter.annotation.ParamDefinitionAnnotations;
import kd.ai.gai.core.util.JsonSafeAccessor;

/**
 * Result of a universal (knowledge management) repository search in a flow.
 */
public class UniversalRepoResult extends RepoSearchResult<UniversalRepoResult.Item> {
    /**
     * Null until convertToItems or setItems runs; convertToItems never leaves it null.
     */
    private List<Item> items;

    public UniversalRepoResult() {
        super();
    }

    /**
     * Replaces the items with one item per result object, in input order; null gives an empty list.
     */
    public void convertToItems(JSONArray resultArray) {
        List<Item> list = new ArrayList<>();
        if (resultArray != null) {
            for (int i = 0; i < resultArray.size(); i++) {
                JSONObject result = resultArray.getJSONObject(i);
                // Null entries, such as a JSON null in the array, are dropped instead of failing.
                // The item count can therefore be smaller than the array size: [{...}, null,
                // {...}] gives two items.
                if (result == null) {
                    continue;
                }
                Item item = new Item();
                item.setChunkId(JsonSafeAccessor.getLong(result, "chunkId"));
                item.setChunk(JsonSafeAccessor.getString(result, "chunk"));
                item.setOrder(JsonSafeAccessor.getInteger(result, "order"));
                // The score is a primitive float, so 0.0F is passed for a result without a usable
                // score. chunkId, chunk and order stay boxed and may be null.
                item.setScore(JsonSafeAccessor.getFloat(result, "score", 0.0F));
                list.add(item);
            }
        }
        this.items = list;
    }

    @Override
    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    /**
     * One hit of the knowledge management retrieval.
     */
    public static class Item {
        @ParamDefinitionAnnotations.Description("分块ID")
        private Long chunkId;
        @ParamDefinitionAnnotations.Description("分块内容")
        private String chunk;
        @ParamDefinitionAnnotations.Description("排序")
        private Integer order;
        /**
         * Primitive, so an item never has a null score, and 0 also stands for a missing one.
         */
        @ParamDefinitionAnnotations.Description("相关度分数")
        private float score;

        public Item() {
        }

        public Long getChunkId() {
            return chunkId;
        }

        public void setChunkId(Long chunkId) {
            this.chunkId = chunkId;
        }

        public String getChunk() {
            return chunk;
        }

        public void setChunk(String chunk) {
            this.chunk = chunk;
        }

        public Integer getOrder() {
            return order;
        }

        public void setOrder(Integer order) {
            this.order = order;
        }

        public float getScore() {
            return score;
        }

        public void setScore(float score) {
            this.score = score;
        }
    }
}
