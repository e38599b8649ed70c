// Stand-in of the host platform API (kd.bos): extra file service functions.
package kd.bos.fileservice;

public interface FileServiceExt {
    /** The local disk path of a stored file (accepted by FileService.getInputStream too). */
    String getRealPath(String path);
}
