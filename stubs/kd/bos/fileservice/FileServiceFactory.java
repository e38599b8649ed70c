// Stand-in of the host platform API (kd.bos): the attachment and image file stores (local disk).
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService ATTACHMENTS = new FileService("attachment");
    private static final FileService IMAGES = new FileService("image");

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }

    public static FileService getImageFileService() {
        return IMAGES;
    }
}
