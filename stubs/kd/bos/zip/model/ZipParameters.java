// Stand-in of the host platform API (kd.bos): options for adding to a zip.
package kd.bos.zip.model;

public class ZipParameters {
    private boolean includeRootFolder = true;

    public boolean isIncludeRootFolder() {
        return includeRootFolder;
    }

    /** false: a folder's content goes to the zip root rather than under the folder's name. */
    public void setIncludeRootFolder(boolean includeRootFolder) {
        this.includeRootFolder = includeRootFolder;
    }
}
