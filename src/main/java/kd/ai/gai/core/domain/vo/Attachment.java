/*
 * A plain bean describing one stored attachment, filled through setters after the empty
 * constructor, with every field starting null. fileSize is a boxed Long, so an unknown size stays
 * null rather than 0.
 */
package kd.ai.gai.core.domain.vo;

/**
 * An attachment of the attachment service: primary key, name, type, size, signed url and resource path.
 */
public class Attachment {
    /**
     * The primary key is kept as a String, not a number, so keys must be compared with equals.
     */
    private String attPk;
    private String fileName;
    private String fileType;
    private Long fileSize;
    /**
     * fileUrl and filePath are independent fields, and setting one never fills the other.
     */
    private String fileUrl;
    private String filePath;

    public Attachment() {
    }

    public String getAttPk() {
        return attPk;
    }

    public void setAttPk(String attPk) {
        this.attPk = attPk;
    }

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

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
