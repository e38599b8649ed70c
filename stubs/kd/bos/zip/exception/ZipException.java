// Stand-in of the host platform API (kd.bos): a zip read/write failure.
package kd.bos.zip.exception;

public class ZipException extends Exception {
    private static final long serialVersionUID = 1L;

    public ZipException(String message) {
        super(message);
    }

    public ZipException(String message, Throwable cause) {
        super(message, cause);
    }
}
