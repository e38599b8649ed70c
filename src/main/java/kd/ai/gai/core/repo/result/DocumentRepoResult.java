/*
 * Turns document repository search hits into a flow result. convertToItems copies each
 * GaiRepoSearchData into a nested Item with the same sixteen properties, and getItems hands that
 * list to the RepoSearchResult contract. The items list is the only state, and it stays null until
 * convertToItems or setItems runs.
 */
package kd.ai.gai.core.repo.result;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.dto.repo.GaiRepoSearchData;
import kd.ai.gai.core.flow.param.converter.annotation.ParamDefinitionAnnotations;

/**
 * Result of a document repository search in a flow; the items become the node's outputList.
 */
public class DocumentRepoResult extends RepoSearchResult<DocumentRepoResult.Item> {
    /**
     * Null on a new instance. convertToItems always leaves a non-null list, while setItems may
     * store null.
     */
    private List<Item> items;

    public DocumentRepoResult() {
        super();
    }

    /**
     * Replaces the items with one item per hit, in input order; null gives an empty list.
     */
    public void convertToItems(List<GaiRepoSearchData> searchDataList) {
        // The new list is assigned only at the end. If an element throws partway, as a null
        // element does on its first getter, the earlier items stay in place.
        List<Item> list = new ArrayList<>();
        if (searchDataList != null) {
            for (GaiRepoSearchData data : searchDataList) {
                Item item = new Item();
                item.setChunkId(data.getChunkId());
                item.setRepoId(data.getRepoId());
                item.setFileId(data.getFileId());
                item.setBusinessId(data.getBusinessId());
                item.setChunk(data.getChunk());
                item.setPageNum(data.getPageNum());
                item.setOrder(data.getOrder());
                item.setFileName(data.getFileName());
                item.setFilePath(data.getFilePath());
                item.setFileType(data.getFileType());
                item.setFileSize(data.getFileSize());
                item.setSource(data.getSource());
                item.setTitle(data.getTitle());
                item.setUrl(data.getUrl());
                item.setSimilarity(data.getSimilarity());
                // Copies the hit's flag, overriding Item's default of true. An Item built any
                // other way keeps true unless it is set.
                item.setNeedCached(data.isNeedCached());
                list.add(item);
            }
        }
        this.items = list;
    }

    /**
     * Returns the stored list itself, so changes made through it change this result.
     */
    @Override
    public List<Item> getItems() {
        return items;
    }

    /**
     * Stores the caller's list reference as given, with no copy and no null check.
     */
    public void setItems(List<Item> items) {
        this.items = items;
    }

    /**
     * One retrieval hit, with the same property names as GaiRepoSearchData: the reply node reads
     * chunkId, chunk and needCached from it, and the citation cache reads it as CustomGaiRepoSearchData.
     */
    public static class Item {
        /**
         * The reply node and the citation cache read these properties by name, so renaming a field
         * or its accessor breaks them. Each property carries a Description label for its parameter
         * definition.
         */
        @ParamDefinitionAnnotations.Description("分块ID")
        private Long chunkId;
        @ParamDefinitionAnnotations.Description("知识库ID")
        private Long repoId;
        @ParamDefinitionAnnotations.Description("文件ID")
        private Long fileId;
        @ParamDefinitionAnnotations.Description("业务ID")
        private Long businessId;
        @ParamDefinitionAnnotations.Description("分块内容")
        private String chunk;
        @ParamDefinitionAnnotations.Description("页码")
        private Integer pageNum;
        @ParamDefinitionAnnotations.Description("分块序号")
        private Integer order;
        @ParamDefinitionAnnotations.Description("文件名称")
        private String fileName;
        @ParamDefinitionAnnotations.Description("文件路径")
        private String filePath;
        @ParamDefinitionAnnotations.Description("文件类型")
        private String fileType;
        @ParamDefinitionAnnotations.Description("文件大小")
        private Long fileSize;
        @ParamDefinitionAnnotations.Description("来源")
        private String source;
        @ParamDefinitionAnnotations.Description("标题")
        private String title;
        @ParamDefinitionAnnotations.Description("链接")
        private String url;
        /**
         * Boxed, so a hit without a similarity stays null here rather than 0.
         */
        @ParamDefinitionAnnotations.Description("相似度")
        private Float similarity;
        /**
         * Defaults to true, so only an explicit false from the hit or from the setter turns
         * caching of the reference off.
         */
        @ParamDefinitionAnnotations.Description("是否缓存引用")
        private boolean needCached = true;

        public Item() {
        }

        public Long getChunkId() {
            return chunkId;
        }

        public void setChunkId(Long chunkId) {
            this.chunkId = chunkId;
        }

        public Long getRepoId() {
            return repoId;
        }

        public void setRepoId(Long repoId) {
            this.repoId = repoId;
        }

        public Long getFileId() {
            return fileId;
        }

        public void setFileId(Long fileId) {
            this.fileId = fileId;
        }

        public Long getBusinessId() {
            return businessId;
        }

        public void setBusinessId(Long businessId) {
            this.businessId = businessId;
        }

        public String getChunk() {
            return chunk;
        }

        public void setChunk(String chunk) {
            this.chunk = chunk;
        }

        public Integer getPageNum() {
            return pageNum;
        }

        public void setPageNum(Integer pageNum) {
            this.pageNum = pageNum;
        }

        public Integer getOrder() {
            return order;
        }

        public void setOrder(Integer order) {
            this.order = order;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getFileType() {
            return fileType;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public Long getFileSize() {
            return fileSize;
        }

        public void setFileSize(Long fileSize) {
            this.fileSize = fileSize;
        }

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public Float getSimilarity() {
            return similarity;
        }

        public void setSimilarity(Float similarity) {
            this.similarity = similarity;
        }

        public boolean isNeedCached() {
            return needCached;
        }

        public void setNeedCached(boolean needCached) {
            this.needCached = needCached;
        }
    }
}
