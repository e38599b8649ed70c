/*
 * Carries one embedding task's identifiers, model choice, content list and a string-keyed map of
 * string lists as a plain mutable holder. It does not implement Serializable. Callers fill it
 * through the all-arguments constructor, through the setters, or through the nested builder. The
 * builder's build() creates an empty instance and then sets each field through its setter. No step
 * validates or copies anything: nulls pass through unchanged, and the list and map are shared by
 * reference between builder, instance and caller.
 */
package kd.ai.gai.core.search.dto;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.enuz.LLM;

public class EmbTaskCacheDTO {

    private String taskId;

    private Long repoId;

    private LLM llm;

    private List<EmbContent> contentList;

    /**
     * Each key maps to its own list of strings. The map is stored as given, so a null map stays
     * null and later additions to the caller's map also change this object.
     */
    private Map<String, List<String>> dataIdFieldKeyListMap;

    public EmbTaskCacheDTO() {
    }

    public EmbTaskCacheDTO(String taskId, Long repoId, LLM llm, List<EmbContent> contentList, Map<String, List<String>> dataIdFieldKeyListMap) {
        this.taskId = taskId;
        this.repoId = repoId;
        this.llm = llm;
        this.contentList = contentList;
        this.dataIdFieldKeyListMap = dataIdFieldKeyListMap;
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

    public Map<String, List<String>> getDataIdFieldKeyListMap() {
        return dataIdFieldKeyListMap;
    }

    public void setDataIdFieldKeyListMap(Map<String, List<String>> dataIdFieldKeyListMap) {
        this.dataIdFieldKeyListMap = dataIdFieldKeyListMap;
    }

    @Override
    public String toString() {
        // repoId is printed between single quotes like the strings, so a repoId of 42 shows as
        // repoId='42' and a null one as repoId='null'.
        return "EmbTaskCacheDTO{" +
                "taskId='" + taskId + '\'' +
                ", repoId='" + repoId + '\'' +
                ", llm=" + llm +
                ", contentList=" + contentList +
                ", dataIdFieldKeyListMap=" + dataIdFieldKeyListMap +
                '}';
    }


    public static final class EmbTaskCacheDTOBuilder {
        private String taskId;
        private Long repoId;
        private LLM llm;
        private List<EmbContent> contentList;
        private Map<String, List<String>> dataIdFieldKeyListMap;

        public EmbTaskCacheDTOBuilder() {
        }

        /**
         * Copies only references from other, so the new builder and other share the same list and
         * map. Passing null throws NullPointerException at the first field read.
         */
        public EmbTaskCacheDTOBuilder(EmbTaskCacheDTO other) {
            this.taskId = other.taskId;
            this.repoId = other.repoId;
            this.llm = other.llm;
            this.contentList = other.contentList;
            this.dataIdFieldKeyListMap = other.dataIdFieldKeyListMap;
        }

        public static EmbTaskCacheDTOBuilder anEmbTaskCacheDTO() {
            return new EmbTaskCacheDTOBuilder();
        }

        public EmbTaskCacheDTOBuilder taskId(String taskId) {
            this.taskId = taskId;
            return this;
        }

        public EmbTaskCacheDTOBuilder repoId(Long repoId) {
            this.repoId = repoId;
            return this;
        }

        public EmbTaskCacheDTOBuilder llm(LLM llm) {
            this.llm = llm;
            return this;
        }

        public EmbTaskCacheDTOBuilder contentList(List<EmbContent> contentList) {
            this.contentList = contentList;
            return this;
        }

        public EmbTaskCacheDTOBuilder dataIdFieldKeyListMap(Map<String, List<String>> dataIdFieldKeyListMap) {
            this.dataIdFieldKeyListMap = dataIdFieldKeyListMap;
            return this;
        }

        /**
         * Each call returns a fresh instance, but every instance built from one builder holds the
         * same list and map objects, so editing one built instance's content list is seen by the
         * others.
         */
        public EmbTaskCacheDTO build() {
            EmbTaskCacheDTO embTaskCacheDTO = new EmbTaskCacheDTO();
            embTaskCacheDTO.setTaskId(taskId);
            embTaskCacheDTO.setRepoId(repoId);
            embTaskCacheDTO.setLlm(llm);
            embTaskCacheDTO.setContentList(contentList);
            embTaskCacheDTO.setDataIdFieldKeyListMap(dataIdFieldKeyListMap);
            return embTaskCacheDTO;
        }
    }
}
