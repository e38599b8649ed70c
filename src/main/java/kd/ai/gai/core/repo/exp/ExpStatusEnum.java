/*
 * Progress steps of repo export and import, each as a START/FINISH pair with a lowercase code and
 * a display label. The constants are declared in step order, so ordinal() and values() run from
 * the export config step through packaging, then from import zip parsing through vectors.
 */
package kd.ai.gai.core.repo.exp;

/**
 * 导入导出过程状态
 */
public enum ExpStatusEnum {

    /**
     * Export steps go config, files, text chunks, vectors, then packaging; each status code is the
     * constant name in lowercase, so START_EXPORT_REPO_CONFIG has code "start_export_repo_config".
     */
    START_EXPORT_REPO_CONFIG("start_export_repo_config", "开始导出知识库配置文件"),
    FINISH_EXPORT_REPO_CONFIG("finish_export_repo_config", "完成导出知识库配置文件"),
    START_EXPORT_REPO_FILE("start_export_repo_file", "开始导出知识库文件"),
    FINISH_EXPORT_REPO_FILE("finish_export_repo_file", "完成导出知识库文件"),
    START_EXPORT_REPO_CHUNK_FILE("start_export_repo_chunk_file", "开始导出知识库文本块文件"),
    FINISH_EXPORT_REPO_CHUNK_FILE("finish_export_repo_chunk_file", "完成导出知识库文本块文件"),
    START_EXPORT_REPO_VECTOR_FILE("start_export_repo_vector_file", "开始导出知识库向量文件"),
    FINISH_EXPORT_REPO_VECTOR_FILE("finish_export_repo_vector_file", "完成导出知识库向量文件"),
    START_EXPORT_REPO_FILE_PACKAGE("start_export_repo_file_package", "开始知识库文件打包"),
    FINISH_EXPORT_REPO_FILE_PACKAGE("finish_export_repo_file_package", "完成知识库文件打包"),
    /**
     * Import starts by parsing the import zip, then loads config, files, chunks and vectors,
     * mirroring the export steps, with the zip parse in place of packaging.
     */
    START_IMPORT_REPO_ZIP_PARSER("start_import_repo_zip_parser", "开始解析知识库导入文件"),
    FINISH_IMPORT_REPO_ZIP_PARSER("finish_import_repo_zip_parser", "完成解析知识库导入文件"),
    START_IMPORT_REPO_CONFIG("start_import_repo_config", "开始导入知识库配置文件"),
    FINISH_IMPORT_REPO_CONFIG("finish_import_repo_config", "完成导入知识库配置文件"),
    START_IMPORT_REPO_FILE("start_import_repo_file", "开始导入知识库文件"),
    FINISH_IMPORT_REPO_FILE("finish_import_repo_file", "完成导入知识库文件"),
    START_IMPORT_REPO_CHUNK_FILE("start_import_repo_chunk_file", "开始导入知识库文本块文件"),
    FINISH_IMPORT_REPO_CHUNK_FILE("finish_import_repo_chunk_file", "完成导入知识库文本块文件"),
    START_IMPORT_REPO_VECTOR_FILE("start_import_repo_vector_file", "开始导入知识库向量文件"),
    FINISH_IMPORT_REPO_VECTOR_FILE("finish_import_repo_vector_file", "完成导入知识库向量文件");;

    private String status;
    private String name;

    ExpStatusEnum(String status, String name) {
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
