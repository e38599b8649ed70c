/*
 * Request body for a document extraction call, serialized by fastjson under the capitalised key
 * names given in the annotations. It holds the file as Base64 content and as a URL, an optional
 * start and end page, and a nested ReconstructDocumentConfig under Config. Every field is a
 * nullable reference type with no checks.
 */
package kd.ai.gai.core.agent.tool.tms.entity;

import com.alibaba.fastjson.annotation.JSONField;

public class ComplexDocExtractRequest {
    @JSONField(name = "FileBase64")
    private String FileBase64;
    @JSONField(name = "FileUrl")
    private String FileUrl;
    /**
     * Integer rather than int, so an unset page number stays null instead of becoming 0.
     */
    @JSONField(name = "FileStartPageNumber")
    private Integer FileStartPageNumber;
    @JSONField(name = "FileEndPageNumber")
    private Integer FileEndPageNumber;

    @JSONField(name = "Config")
    private ReconstructDocumentConfig Config;

    public String getFileBase64() {
        return FileBase64;
    }

    public void setFileBase64(String fileBase64) {
        FileBase64 = fileBase64;
    }

    public String getFileUrl() {
        return FileUrl;
    }

    public void setFileUrl(String fileUrl) {
        FileUrl = fileUrl;
    }

    public Integer getFileStartPageNumber() {
        return FileStartPageNumber;
    }

    public void setFileStartPageNumber(Integer fileStartPageNumber) {
        FileStartPageNumber = fileStartPageNumber;
    }

    public Integer getFileEndPageNumber() {
        return FileEndPageNumber;
    }

    public void setFileEndPageNumber(Integer fileEndPageNumber) {
        FileEndPageNumber = fileEndPageNumber;
    }

    public ReconstructDocumentConfig getConfig() {
        return Config;
    }

    public void setConfig(ReconstructDocumentConfig config) {
        Config = config;
    }
}
