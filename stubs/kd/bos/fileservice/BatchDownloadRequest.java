// Stand-in of the host platform API (kd.bos): what a batch download puts in its zip (folders of stored files).
package kd.bos.fileservice;

public class BatchDownloadRequest {
    private final String name;
    private Dir[] dirs = new Dir[0];

    public BatchDownloadRequest(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    Dir[] getDirs() {
        return dirs;
    }

    public void setDirs(Dir[] dirs) {
        this.dirs = dirs == null ? new Dir[0] : dirs;
    }

    /** A folder in the zip. */
    public static class Dir {
        private final String name;
        private File[] files = new File[0];

        public Dir(String name) {
            this.name = name;
        }

        String getName() {
            return name;
        }

        File[] getFiles() {
            return files;
        }

        public void setFiles(File[] files) {
            this.files = files == null ? new File[0] : files;
        }
    }

    /** A stored file (path) put in the zip under a name. */
    public static class File {
        private final String name;
        private final String path;

        public File(String name, String path) {
            this.name = name;
            this.path = path;
        }

        String getName() {
            return name;
        }

        String getPath() {
            return path;
        }
    }
}
