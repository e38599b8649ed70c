/*
 * Carries a status change for a set of records in one repository, with room for a short and a long
 * failure reason. The repository can be named by id, by number or both; nothing here requires
 * either one or checks that the two agree. Objects come from the constructors, the setters or the
 * nested builder, which hands its values to a new instance through the setters in build(). Every
 * field is optional at this level, so any of the six may be null.
 */
package kd.ai.gai.core.search.param.knoData;

import java.util.List;

/**
 * @description 文档数据状态修改参数
 */
public class KnoDataStatusParam {

    //知识库Id
    private Long repoId;

    //知识库编号
    private String repoNumber;

    //数据ID列表
    private List<Object> knoDataIds;

    //数据状态
    private String status;

    //失败原因（简要）
    private String briefForFailure;

    //失败原因（详细）
    private String detailedForFailure;

    public KnoDataStatusParam() {
    }

    /**
     * Stores the given list reference as is, so later changes to the caller's list show up in this
     * object as well; every argument may be null.
     */
    public KnoDataStatusParam(Long repoId, String repoNumber, List<Object> knoDataIds, String status, String briefForFailure, String detailedForFailure) {
        this.repoId = repoId;
        this.repoNumber = repoNumber;
        this.knoDataIds = knoDataIds;
        this.status = status;
        this.briefForFailure = briefForFailure;
        this.detailedForFailure = detailedForFailure;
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

    public List<Object> getKnoDataIds() {
        return knoDataIds;
    }

    public void setKnoDataIds(List<Object> knoDataIds) {
        this.knoDataIds = knoDataIds;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBriefForFailure() {
        return briefForFailure;
    }

    public void setBriefForFailure(String briefForFailure) {
        this.briefForFailure = briefForFailure;
    }

    public String getDetailedForFailure() {
        return detailedForFailure;
    }

    public void setDetailedForFailure(String detailedForFailure) {
        this.detailedForFailure = detailedForFailure;
    }

    @Override
    public String toString() {
        // The text is labelled KnowledgeDataStatusParam rather than with the class name, so log
        // searches must use that label; the id list prints through its own toString.
        return "KnowledgeDataStatusParam{" +
                "repoId=" + repoId +
                ", repoNumber='" + repoNumber + '\'' +
                ", knoDataIds=" + knoDataIds +
                ", status='" + status + '\'' +
                ", briefForFailure='" + briefForFailure + '\'' +
                ", detailedForFailure='" + detailedForFailure + '\'' +
                '}';
    }


    /**
     * Fluent builder whose six setters each return this; one builder can be reused, and each
     * build() returns a new object that shares the same id list reference as the others built from
     * it.
     */
    public static final class KnoDataStatusParamBuilder {
        private Long repoId;
        private String repoNumber;
        private List<Object> knoDataIds;
        private String status;
        private String briefForFailure;
        private String detailedForFailure;

        public KnoDataStatusParamBuilder() {
        }

        /**
         * Copies all six values from an existing object by reading its private fields directly,
         * which a nested class is allowed to do; the id list is shared with the source rather than
         * duplicated.
         */
        public KnoDataStatusParamBuilder(KnoDataStatusParam knowledgeDataStatusParam) {
            this.repoId = knowledgeDataStatusParam.repoId;
            this.repoNumber = knowledgeDataStatusParam.repoNumber;
            this.knoDataIds = knowledgeDataStatusParam.knoDataIds;
            this.status = knowledgeDataStatusParam.status;
            this.briefForFailure = knowledgeDataStatusParam.briefForFailure;
            this.detailedForFailure = knowledgeDataStatusParam.detailedForFailure;
        }

        /**
         * Static entry point equal to the no-argument constructor, for chains such as
         * aKnoDataStatusParam().repoNumber(n).status(s).build().
         */
        public static KnoDataStatusParamBuilder aKnoDataStatusParam() {
            return new KnoDataStatusParamBuilder();
        }

        public KnoDataStatusParamBuilder repoId(Long repoId) {
            this.repoId = repoId;
            return this;
        }

        public KnoDataStatusParamBuilder repoNumber(String repoNumber) {
            this.repoNumber = repoNumber;
            return this;
        }

        public KnoDataStatusParamBuilder knoDataIds(List<Object> knoDataIds) {
            this.knoDataIds = knoDataIds;
            return this;
        }

        public KnoDataStatusParamBuilder status(String status) {
            this.status = status;
            return this;
        }

        public KnoDataStatusParamBuilder briefForFailure(String briefForFailure) {
            this.briefForFailure = briefForFailure;
            return this;
        }

        public KnoDataStatusParamBuilder detailedForFailure(String detailedForFailure) {
            this.detailedForFailure = detailedForFailure;
            return this;
        }

        /**
         * Fills a new object through its setters in declaration order; unset builder fields arrive
         * as null and nothing is validated, so for example a failed status with an empty id list
         * and no failure text is accepted as is.
         */
        public KnoDataStatusParam build() {
            KnoDataStatusParam knoDataStatusParam = new KnoDataStatusParam();
            knoDataStatusParam.setRepoId(repoId);
            knoDataStatusParam.setRepoNumber(repoNumber);
            knoDataStatusParam.setKnoDataIds(knoDataIds);
            knoDataStatusParam.setStatus(status);
            knoDataStatusParam.setBriefForFailure(briefForFailure);
            knoDataStatusParam.setDetailedForFailure(detailedForFailure);
            return knoDataStatusParam;
        }
    }
}
