// Stand-in of the host platform API (kd.bos): platform error codes the project compares against or throws.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode canNotCast = new ErrorCode("bos.canNotCast", "Type conversion failed: %s");
    public static final ErrorCode downloadFailed = new ErrorCode("bos.downloadFailed", "Download failed: %s");
    public static final ErrorCode fileIsExistFailed = new ErrorCode("bos.fileIsExistFailed", "Cannot check whether the file exists: %s");
    public static final ErrorCode fulltextException = new ErrorCode("bos.fulltextException", "Full-text search error: %s");
    public static final ErrorCode nullError = new ErrorCode("bos.nullError", "Null value: %s");
}
