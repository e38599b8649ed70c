/*
 * Groups the cited sources of one reply. ContextData carries the identifiers, a title and the
 * webItems list. Each Item describes one source and lists the ChunkData pieces quoted from it. The
 * five-argument constructor fills the identifiers, title and items, while chatTraceId and
 * messageId come only through setters.
 */
package kd.ai.gai.core.domain.vo;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.enuz.AttType;

/**
 * Payload of the chatBottom action: the sources cited by a reply.
 */
public class ContextData {
    /** Chat session id. */
    private String id;
    private String taskId;
    private String flowId;
    private String title;
    /**
     * The list is stored as given, without a copy or check, so a null list stays null.
     */
    private List<Item> webItems;
    private String chatTraceId;
    private String messageId;

    public ContextData() {
    }

    /**
     * This constructor leaves chatTraceId and messageId null, so set them afterwards when the
     * reply needs them.
     */
    public ContextData(String id, String taskId, String flowId, String title, List<Item> webItems) {
        this.id = id;
        this.taskId = taskId;
        this.flowId = flowId;
        this.title = title;
        this.webItems = webItems;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Item> getWebItems() {
        return webItems;
    }

    public void setWebItems(List<Item> webItems) {
        this.webItems = webItems;
    }

    public String getChatTraceId() {
        return chatTraceId;
    }

    public void setChatTraceId(String chatTraceId) {
        this.chatTraceId = chatTraceId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * One cited source. previewByCosmic is true unless turned off; superscript collects the cited chunks.
     */
    public static class Item {
        private AttType type;
        private String name;
        /** Link or preview path. */
        private String content;
        /**
         * order is a primitive int, so an item built with the empty constructor has order 0.
         */
        private int order;
        /**
         * fileId is held as a String, unlike the numeric file ids of EmbeddingParam and
         * GaiRepoDelFileParams, so callers must convert when matching them.
         */
        private String fileId;
        private boolean previewByCosmic = true;
        /**
         * Each Item gets its own ArrayList at construction, so items never share a chunk list
         * unless setSuperscript hands the same list to two of them.
         */
        private List<ChunkData> superscript = new ArrayList<>();

        public Item() {
        }

        /**
         * This constructor sets four fields. fileId stays null, previewByCosmic stays true and
         * superscript stays empty until they are set.
         */
        public Item(AttType type, String name, String content, int order) {
            this.type = type;
            this.name = name;
            this.content = content;
            this.order = order;
        }

        public AttType getType() {
            return type;
        }

        public void setType(AttType type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public String getFileId() {
            return fileId;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }

        public boolean isPreviewByCosmic() {
            return previewByCosmic;
        }

        public void setPreviewByCosmic(boolean previewByCosmic) {
            this.previewByCosmic = previewByCosmic;
        }

        public List<ChunkData> getSuperscript() {
            return superscript;
        }

        /**
         * The list passed in replaces the current one rather than being copied. Passing null makes
         * getSuperscript return null.
         */
        public void setSuperscript(List<ChunkData> superscript) {
            this.superscript = superscript;
        }
    }
}
