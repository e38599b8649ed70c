/*
 * Transfer object for a batch of structured data to be embedded. It holds the task and schema
 * identifiers, the target repository's id, number and name, the LLM value to use, and a list of
 * StructuredContent entries. Each entry pairs two string keys with a text and a float list. Both
 * the outer and nested class implement Serializable, so Java serialization writes the whole batch,
 * including every entry. Every field is filled through constructors or setters and handed back by
 * reference.
 */
package kd.ai.gai.core.engine.message;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.enuz.LLM;

/***
 * 向量化数据传输模型
 */
public class StructuredEmbeddingMessage implements Serializable {
    /**
     * A fixed value keeps serialized instances readable after recompiling. Changing it makes
     * previously serialized data fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -1919476579216254149L;
    private String taskId;
    private String schemaNumber;
    /**
     * Boxed Long, so unlike a primitive id it can be null, and it is null after the no-arg
     * constructor.
     */
    private Long repoId;
    private String repoNumber;
    private String repoName;
    private LLM llm;
    /**
     * Java serialization of this object also serializes this list, so whatever List implementation
     * a caller passes in must itself be serializable.
     */
    private List<StructuredContent> contents;


    /**
     * One entry of the batch, with its string keys dataId and fieldKey, its text and its vector.
     * The no-arg constructor leaves all four null.
     */
    public static class StructuredContent implements Serializable {
        private String dataId;
        private String fieldKey;
        private String content;
        /**
         * Each component is a boxed Float, so a vector of n values is a list of n objects rather
         * than a primitive array.
         */
        private List<Float> vectors;

        public StructuredContent() {
        }

        public StructuredContent(String dataId, String fieldKey, String content, List<Float> vectors) {
            this.dataId = dataId;
            this.fieldKey = fieldKey;
            this.content = content;
            this.vectors = vectors;
        }

        public String getDataId() {
            return dataId;
        }

        public void setDataId(String dataId) {
            this.dataId = dataId;
        }

        public String getFieldKey() {
            return fieldKey;
        }

        public void setFieldKey(String fieldKey) {
            this.fieldKey = fieldKey;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public List<Float> getVectors() {
            return vectors;
        }

        public void setVectors(List<Float> vectors) {
            this.vectors = vectors;
        }

        @Override
        public String toString() {
            // The full vector list is printed, so the string grows with the number of vector
            // components.
            return "StructuredContent{" +
                    "dataId='" + dataId + '\'' +
                    ", fieldKey='" + fieldKey + '\'' +
                    ", contents='" + content + '\'' +
                    ", vectors=" + vectors +
                    '}';
        }
    }

    public StructuredEmbeddingMessage() {
    }

    public StructuredEmbeddingMessage(String taskId, String schemaNumber, Long repoId, String repoNumber, String repoName, LLM llm, List<StructuredContent> contents) {
        this.taskId = taskId;
        this.schemaNumber = schemaNumber;
        this.repoId = repoId;
        this.repoNumber = repoNumber;
        this.repoName = repoName;
        this.llm = llm;
        this.contents = contents;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    public String getRepoNumber() {
        return repoNumber;
    }

    public void setRepoNumber(String repoNumber) {
        this.repoNumber = repoNumber;
    }

    public String getRepoName() {
        return repoName;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public LLM getLlm() {
        return llm;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    public List<StructuredContent> getContents() {
        return contents;
    }

    public void setContents(List<StructuredContent> contents) {
        this.contents = contents;
    }

    @Override
    public String toString() {
        // The output includes each entry's toString, and therefore every text and every vector in
        // the batch.
        return "StructuredEmbeddingMessage{" +
                "taskId='" + taskId + '\'' +
                ", schemaNumber='" + schemaNumber + '\'' +
                ", repoId=" + repoId +
                ", repoNumber='" + repoNumber + '\'' +
                ", repoName='" + repoName + '\'' +
                ", llm=" + llm +
                ", content=" + contents +
                '}';
    }
}
