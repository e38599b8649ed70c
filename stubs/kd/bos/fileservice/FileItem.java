// Stand-in of the host platform API (kd.bos): a file to upload (name, target path, content stream).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;

public class FileItem {
    private final String fileName;
    private final String path;
    private final InputStream inputStream;
    private boolean createNewFileWhenExists;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
    }

    // public getters: the project logs FileItems as JSON
    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public boolean isCreateNewFileWhenExists() {
        return createNewFileWhenExists;
    }

    /** true: an existing file at the path is kept and the upload gets a new name. */
    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }

    InputStream inputStream() {
        return inputStream;
    }

    public void close() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ignored) {
                // closing a spent stream
            }
        }
    }
}
