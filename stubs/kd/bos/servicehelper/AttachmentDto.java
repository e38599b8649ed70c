// Stand-in of the host platform API (kd.bos): the stored facts of one attachment.
package kd.bos.servicehelper;

public class AttachmentDto {
    private final String filename;
    private final String resourcePath;

    AttachmentDto(String filename, String resourcePath) {
        this.filename = filename;
        this.resourcePath = resourcePath;
    }

    public String getFilename() {
        return filename;
    }

    /** The path of the file in the attachment file store. */
    public String getResourcePath() {
        return resourcePath;
    }
}
