/*
 * Holds one embedding task, meaning its identifier, repository id and name, model choice and
 * content list, as a mutable Serializable value. It can be filled through the all-arguments
 * constructor, the setters, or the nested builder, whose build() starts from an empty instance and
 * applies each setter in turn. Nothing is validated or copied, and the content list is shared by
 * reference with whoever supplied it.
 */
package kd.ai.gai.core.search.dto;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.enuz.LLM;

public class EmbTaskDTO implements Serializable {
    /**
     * Fixed so that serialized instances stay readable after compatible class changes. Changing it
     * makes Java reject earlier serialized forms with InvalidClassException.
     */
    private static final long serialVersionUID = 2296649500763989569L;

    private String taskId;

    private Long repoId;

    private String repoName;

    private LLM llm;

    /**
     * Default Java serialization writes this list and the llm value along with the object. It
     * fails with NotSerializableException unless the list, its elements and the llm value are
     * themselves serializable.
     */
    private List<EmbContent> contentList;

    public EmbTaskDTO() {
    }

    public EmbTaskDTO(String taskId, Long repoId, String repoName, LLM llm, List<EmbContent> contentList) {
        this.taskId = taskId;
        this.repoId = repoId;
        this.repoName = repoName;
        this.llm = llm;
        this.contentList = contentList;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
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

    public List<EmbContent> getContentList() {
        return contentList;
    }

    public void setContentList(List<EmbContent> contentList) {
        this.contentList = contentList;
    }

    @Override
    public String toString() {
        // repoId is wrapped in single quotes, so 7 prints as repoId='7', while a null llm or list
        // prints as null.
        return "EmbTaskDTO{" +
                "taskId='" + taskId + '\'' +
                ", repoId='" + repoId + '\'' +
                ", repoName='" + repoName + '\'' +
                ", llm=" + llm +
                ", contentList=" + contentList +
                '}';
    }


    /**
     * The builder itself does not implement Serializable, so only the built EmbTaskDTO can be
     * serialized.
     */
    public static final class EmbTaskDTOBuilder {
        private String taskId;
        private Long repoId;
        private String repoName;
        private LLM llm;
        private List<EmbContent> contentList;

        public EmbTaskDTOBuilder() {
        }

        /**
         * Takes references from other, so the content list is shared, and a null argument throws
         * NullPointerException.
         */
        public EmbTaskDTOBuilder(EmbTaskDTO other) {
            this.taskId = other.taskId;
            this.repoId = other.repoId;
            this.repoName = other.repoName;
            this.llm = other.llm;
            this.contentList = other.contentList;
        }

        public static EmbTaskDTOBuilder anEmbTaskDTO() {
            return new EmbTaskDTOBuilder();
        }

        public EmbTaskDTOBuilder taskId(String taskId) {
            this.taskId = taskId;
            return this;
        }

        public EmbTaskDTOBuilder repoId(Long repoId) {
            this.repoId = repoId;
            return this;
        }

        public EmbTaskDTOBuilder repoName(String repoName) {
            this.repoName = repoName;
            return this;
        }

        public EmbTaskDTOBuilder llm(LLM llm) {
            this.llm = llm;
            return this;
        }

        public EmbTaskDTOBuilder contentList(List<EmbContent> contentList) {
            this.contentList = contentList;
            return this;
        }

        public EmbTaskDTO build() {
            EmbTaskDTO embTaskDTO = new EmbTaskDTO();
            embTaskDTO.setTaskId(taskId);
            embTaskDTO.setRepoId(repoId);
            embTaskDTO.setRepoName(repoName);
            embTaskDTO.setLlm(llm);
            embTaskDTO.setContentList(contentList);
            return embTaskDTO;
        }
    }
}
