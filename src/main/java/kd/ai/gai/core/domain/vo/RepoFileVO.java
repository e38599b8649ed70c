/*
 * Plain mutable holder for one repository file's identity, location and display data. It is filled
 * through setters or one of two constructors and read back through getters, and no method checks
 * or derives anything.
 */
package kd.ai.gai.core.domain.vo;

/**
 * A file of a repository. The two seven-argument constructors take their parameters in different
 * orders.
 */
public class RepoFileVO {
    /**
     * Boxed, so a file without an id stays null; the first seven-argument constructor always
     * leaves it null.
     */
    private Long fileId;
    private String name;
    private String status;
    private String path;
    private String fileType;
    private String source;
    private String url;
    private String title;

    public RepoFileVO() {
    }

    /**
     * Sets every field but fileId, which stays null. The last argument alone picks the overload: a
     * String selects this constructor and a Long selects the other one.
     */
    public RepoFileVO(String name, String status, String path, String fileType, String source, String url, String title) {
        this.name = name;
        this.status = status;
        this.path = path;
        this.fileType = fileType;
        this.source = source;
        this.url = url;
        this.title = title;
    }

    /**
     * Sets every field but fileType, which stays null. Here source is the third argument and path
     * the fourth, so a call moved between the two constructors must swap them.
     */
    public RepoFileVO(String name, String status, String source, String path, String url, String title, Long fileId) {
        this.name = name;
        this.status = status;
        this.source = source;
        this.path = path;
        this.url = url;
        this.title = title;
        this.fileId = fileId;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
