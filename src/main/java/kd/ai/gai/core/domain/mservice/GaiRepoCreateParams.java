/*
 * Input for creating a repository from files. name, useOrg, desc, indexMethod, enableFT, type,
 * chunkStrategy and metricType describe the repository, identifierStrategyContent holds chunk
 * length and identifier settings, and fileInfos lists the files to load. RepoFileParam is also
 * what GaiRepoAddFileParams takes, so the same type describes files both at creation and when they
 * are added later.
 */
package kd.ai.gai.core.domain.mservice;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;

@ApiModel
public class GaiRepoCreateParams extends AbsRagParams implements Serializable {
    private static final long serialVersionUID = 9177653346182327499L;
    private String name;
    private long useOrg;
    private String desc;
    private String indexMethod;
    /**
     * type and chunkStrategy are free strings; nothing here restricts them to a fixed set of
     * values.
     */
    private boolean enableFT;
    private String type;
    private String chunkStrategy;
    private String metricType;
    /**
     * Null unless set; the class does not fill it from chunkStrategy or any other field.
     */
    private IdentifierStrategyContent identifierStrategyContent;
    private List<RepoFileParam> fileInfos;

    public String getMetricType() {
        return metricType;
    }

    public void setMetricType(String metricType) {
        this.metricType = metricType;
    }

    public boolean isEnableFT() {
        return enableFT;
    }

    public void setEnableFT(boolean enableFT) {
        this.enableFT = enableFT;
    }

    public String getChunkStrategy() {
        return chunkStrategy;
    }

    public void setChunkStrategy(String chunkStrategy) {
        this.chunkStrategy = chunkStrategy;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getUseOrg() {
        return useOrg;
    }

    public void setUseOrg(long useOrg) {
        this.useOrg = useOrg;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getIndexMethod() {
        return indexMethod;
    }

    public void setIndexMethod(String indexMethod) {
        this.indexMethod = indexMethod;
    }

    public List<RepoFileParam> getFileInfos() {
        return fileInfos;
    }

    public void setFileInfos(List<RepoFileParam> fileInfos) {
        this.fileInfos = fileInfos;
    }

    public IdentifierStrategyContent getIdentifierStrategyContent() {
        return identifierStrategyContent;
    }

    public void setIdentifierStrategyContent(IdentifierStrategyContent identifierStrategyContent) {
        this.identifierStrategyContent = identifierStrategyContent;
    }

    /**
     * Describes one file by name, type, path and size. The class only stores these values and does
     * not read or check the file.
     */
    public static class RepoFileParam {
        private String fileName;
        private String fileType;
        private String filePath;
        /**
         * A primitive long, so an unset size reads 0.
         */
        private long fileSize;

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFileType() {
            return fileType;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public long getFileSize() {
            return fileSize;
        }

        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }
    }

    /**
     * Groups chunkMaxLenth, identifierType, identifierContent and preDataRule. Every field starts
     * unset, with chunkMaxLenth at 0, and nothing here checks the values.
     */
    public static class IdentifierStrategyContent {
        private int chunkMaxLenth;
        private String identifierType;
        private String identifierContent;
        private String[] preDataRule;

        public int getChunkMaxLenth() {
            return chunkMaxLenth;
        }

        public String getIdentifierType() {
            return identifierType;
        }

        public String getIdentifierContent() {
            return identifierContent;
        }

        /**
         * Returns the stored array itself, so a caller that changes its elements changes this
         * object.
         */
        public String[] getPreDataRule() {
            return preDataRule;
        }

        public void setChunkMaxLenth(int chunkMaxLenth) {
            this.chunkMaxLenth = chunkMaxLenth;
        }

        public void setIdentifierType(String identifierType) {
            this.identifierType = identifierType;
        }

        public void setIdentifierContent(String identifierContent) {
            this.identifierContent = identifierContent;
        }

        /**
         * Stores the caller's array without copying, so later changes the caller makes to it show
         * up here.
         */
        public void setPreDataRule(String[] preDataRule) {
            this.preDataRule = preDataRule;
        }
    }
}
