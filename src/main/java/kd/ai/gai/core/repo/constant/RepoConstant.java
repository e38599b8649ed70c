/*
 * String identifiers for knowledge-repo forms and one field name, plus two enums that each pair a
 * stored code with a display label, one for repo kind and one for repo data status.
 */
package kd.ai.gai.core.repo.constant;

/**
 * 知识库常量
 */
public class RepoConstant {
    // 层级知识库
    public static final String STRUCT_REPO_FORM_ID = "gai_struct_repo";
    public static final String LEVEL_REPO_TREE_DATA_FORM_ID = "gai_repo_treedata";

    // 知识库表单ID
    public static final String TABLE_REPO_FORM_ID = "gai_table_repo";

    // 知识库数据表单ID
    public static final String TABLE_REPO_DATA_FORM_ID = "gai_table_repo_data";

    // 结构化知识库数据中知识库字段
    public static final String REPO_DATA_REF_FIELD = "structrepo";


    // 知识库类型
    public enum RepoType {
        /**
         * Each constant keeps a short lowercase code in type and a display label in name; getType
         * returns that code rather than the enum name, so LEVEL yields "level".
         */
        LEVEL("level","层级知识库"),
        TABLE("table", "表格知识库");

        private String type;
        private String name;



        RepoType(String type, String name) {
            this.type = type;
            this.name = name;
        }

        public String getType() {
            return type;
        }
        public String getName() {
            return name;
        }
    }




    // 知识库数据状态
    public enum RepoDataStatus {
        /**
         * Four data states, each pairing a lowercase status code with a label; getStatus gives the
         * code, so FAILED gives "failed".
         */
        PROCESSING("processing","处理中"),
        SUCCESS("success", "可用"),
        NONE("none", "未处理"),
        FAILED("failed", "异常");

        private String status;
        private String name;

        RepoDataStatus(String status, String name) {
            this.status = status;
            this.name = name;
        }

        public String getStatus() {
            return status;
        }
        public String getName() {
            return name;
        }
    }
}
