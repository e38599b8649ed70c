/*
 * Turns loosely typed result maps into typed EntityItem rows and holds them as the item list of a
 * repository search result. It extends RepoSearchResult with EntityItem as the type argument, so
 * the inherited constructor records EntityItem.class as the item class. Callers fill the list with
 * convertToItems or setItems. getItems returns null until one of them has run.
 */
package kd.ai.gai.core.repo.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.flow.param.converter.annotation.ParamDefinitionAnnotations;
import kd.ai.gai.core.util.JsonSafeAccessor;

public class MetaRepoResult extends RepoSearchResult<MetaRepoResult.EntityItem> {
    private List<EntityItem> items;

    public MetaRepoResult() {
        super();
    }


    /**
     * Builds a new list with one EntityItem per map, in input order, and replaces any earlier
     * items instead of appending. A null resultList yields an empty list, not null. Each map is
     * read by the keys entityId, chunkId, title, chunk and score through JsonSafeAccessor. Only
     * score is read with a fallback value, 0.0F.
     */
    public void convertToItems(List<Map<String, Object>> resultList) {
        List<EntityItem> entities = new ArrayList<>();

        if (resultList != null) {
            for (Map<String, Object> entityMap : resultList) {
                EntityItem entity = new EntityItem();

                entity.setEntityId(JsonSafeAccessor.getString(entityMap, "entityId"));
                entity.setChunkId(JsonSafeAccessor.getLong(entityMap, "chunkId"));
                entity.setTitle(JsonSafeAccessor.getString(entityMap, "title"));
                entity.setChunk(JsonSafeAccessor.getString(entityMap, "chunk"));
                entity.setScore(JsonSafeAccessor.getFloat(entityMap, "score", 0.0F));

                entities.add(entity);
            }
        }

        this.setItems(entities);
    }

    @Override
    public List<EntityItem> getItems() {
        return items;
    }

    public void setItems(List<EntityItem> items) {
        this.items = items;
    }

    /**
     * One matched chunk. The Description annotations attach a label to each field.
     */
    public static class EntityItem {
        @ParamDefinitionAnnotations.Description("实体ID")
        private String entityId;

        @ParamDefinitionAnnotations.Description("分块ID")
        private Long chunkId;

        @ParamDefinitionAnnotations.Description("知识名称")
        private String title;

        @ParamDefinitionAnnotations.Description("分块内容")
        private String chunk;

        /**
         * This is a primitive float, so an unset score reads as 0.0, while the other, boxed or
         * reference fields read as null.
         */
        @ParamDefinitionAnnotations.Description("相关度分数")
        private float score;

        public EntityItem() {
        }

        public String getEntityId() {
            return entityId;
        }

        public void setEntityId(String entityId) {
            this.entityId = entityId;
        }

        public Long getChunkId() {
            return chunkId;
        }

        public void setChunkId(Long chunkId) {
            this.chunkId = chunkId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getChunk() {
            return chunk;
        }

        public void setChunk(String chunk) {
            this.chunk = chunk;
        }

        public float getScore() {
            return score;
        }

        public void setScore(float score) {
            this.score = score;
        }
    }
}
