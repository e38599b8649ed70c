/*
 * Describes one file to chunk: its repository, file id, storage path, type and repository
 * configuration. It is a mutable bean passed through AbstractChunkService and the parser factory.
 */
package kd.ai.gai.core.rag.chunk;

import kd.ai.gai.core.rag.RepoConfig;

public class ChunkInput {
    /**
     * Identifies the t_gai_repo_info row that is marked D on failure, and is passed to the
     * embedding task queue.
     */
    private long repositoryId;// 知识库ID
    /**
     * Must be positive to pass validation; it also forms the last part of the chunking lock key
     * and selects the t_gai_repo_doc_manage row.
     */
    private long fileId;// 文件ID
    private String filePath;// 文件路径
    /**
     * Must match an entry of the handled file types, otherwise preExecute rejects the input.
     */
    private String fileType;// 文件类型
    private RepoConfig repoConfig;// 知识库配置
    public ChunkInput() {
    }

    public ChunkInput(long repositoryId, long fileId, String filePath, String fileType, RepoConfig repoConfig) {
        this.repositoryId = repositoryId;
        this.fileId = fileId;
        this.filePath = filePath;
        this.fileType = fileType;
        this.repoConfig = repoConfig;
    }

    public long getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(long repositoryId) {
        this.repositoryId = repositoryId;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public RepoConfig getRepoConfig() {
        return repoConfig;
    }

    public void setRepoConfig(RepoConfig repoConfig) {
        this.repoConfig = repoConfig;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
