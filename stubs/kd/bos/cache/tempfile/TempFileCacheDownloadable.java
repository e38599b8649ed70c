// Stand-in of the host platform API (kd.bos): reads a temp file by its config key and id.
package kd.bos.cache.tempfile;

import java.io.InputStream;

public interface TempFileCacheDownloadable {
    Content get(String configKey, String id);

    class Content {
        private final String name;
        private final InputStream inputStream;

        public Content(String name, InputStream inputStream) {
            this.name = name;
            this.inputStream = inputStream;
        }

        public String getName() {
            return name;
        }

        public InputStream getInputStream() {
            return inputStream;
        }
    }
}
