/*
 * Carries the inputs for deleting a schema: its number plus the owning repository, given by id, by
 * number or both. The holder has no list or array, only String and Long values, which are
 * immutable, so a builder copy never shares mutable state with its source. Nothing here checks
 * which of the three values is present.
 */
package kd.ai.gai.core.search.param.schema;

/**
 * @description 删除数据方案参数
 */
public class DelKnoSchemaParam {

    //数据方案编号
    private String schemaNumber;

    //知识库Id
    private Long repoId;

    //知识库编号
    private String repoNumber;

    public DelKnoSchemaParam() {
    }

    /**
     * repoId is a boxed Long, so a missing id is null rather than 0, and code that unboxes it must
     * check for null first.
     */
    public DelKnoSchemaParam(String schemaNumber, Long repoId, String repoNumber) {
        this.schemaNumber = schemaNumber;
        this.repoId = repoId;
        this.repoNumber = repoNumber;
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

    @Override
    public String toString() {
        // Strings are quoted and repoId is not, so a null id prints as repoId=null while a null
        // number prints as repoNumber='null'.
        return "DelKnoSchemaParam{" +
                "schemaNumber='" + schemaNumber + '\'' +
                ", repoId=" + repoId +
                ", repoNumber='" + repoNumber + '\'' +
                '}';
    }


    /**
     * Fluent builder; because every held value is immutable, one builder can be reused and changed
     * between build() calls without affecting objects already built.
     */
    public static final class DelKnoSchemaParamBuilder {
        private String schemaNumber;
        private Long repoId;
        private String repoNumber;

        public DelKnoSchemaParamBuilder() {
        }

        public DelKnoSchemaParamBuilder(DelKnoSchemaParam delKnoSchemaParam) {
            this.schemaNumber = delKnoSchemaParam.schemaNumber;
            this.repoId = delKnoSchemaParam.repoId;
            this.repoNumber = delKnoSchemaParam.repoNumber;
        }

        public static DelKnoSchemaParamBuilder aDelKnoSchemaParam() {
            return new DelKnoSchemaParamBuilder();
        }

        public DelKnoSchemaParamBuilder schemaNumber(String schemaNumber) {
            this.schemaNumber = schemaNumber;
            return this;
        }

        public DelKnoSchemaParamBuilder repoId(Long repoId) {
            this.repoId = repoId;
            return this;
        }

        public DelKnoSchemaParamBuilder repoNumber(String repoNumber) {
            this.repoNumber = repoNumber;
            return this;
        }

        /**
         * Returns a new object on each call, filled through the setters; fields never set remain
         * null.
         */
        public DelKnoSchemaParam build() {
            DelKnoSchemaParam delKnoSchemaParam = new DelKnoSchemaParam();
            delKnoSchemaParam.setSchemaNumber(schemaNumber);
            delKnoSchemaParam.setRepoId(repoId);
            delKnoSchemaParam.setRepoNumber(repoNumber);
            return delKnoSchemaParam;
        }
    }
}
