// Stand-in of the host platform API (kd.bos): a file store on local disk under <file.root>/<store>; a file is addressed by its path.
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.session.SystemPropertyUtils;
import org.apache.commons.io.IOUtils;

public class FileService {
    private final String store;

    FileService(String store) {
        this.store = store;
    }

    /** Stores the item at its path; returns the stored path ("/..."), which differs only when a new name was needed. */
    public String upload(FileItem item) {
        String path = normalize(item.getPath());
        if (path.endsWith("/")) {
            path = path + item.getFileName();
        }
        File target = fileOf(path);
        if (item.isCreateNewFileWhenExists() && target.exists()) {
            String base = path;
            String ext = "";
            int dot = path.lastIndexOf('.');
            if (dot > path.lastIndexOf('/')) {
                base = path.substring(0, dot);
                ext = path.substring(dot);
            }
            for (int i = 1; target.exists(); i++) {
                path = base + "_" + i + ext;
                target = fileOf(path);
            }
        }
        try (InputStream in = item.inputStream()) {
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("upload of " + path + " failed", e);
        }
        return path;
    }

    public List<String> upload(FileItem[] items) {
        List<String> paths = new ArrayList<>(items.length);
        for (FileItem item : items) {
            paths.add(upload(item));
        }
        return paths;
    }

    public InputStream getInputStream(String path) {
        File f = fileOf(normalize(path));
        if (!f.isFile()) {
            throw new KDException(BosErrorCode.downloadFailed, "file not found: " + path);
        }
        try {
            return new FileInputStream(f);
        } catch (IOException e) {
            throw new KDException(BosErrorCode.downloadFailed, e);
        }
    }

    public boolean exists(String path) {
        String p = normalize(path);
        return p != null && fileOf(p).isFile();
    }

    public void delete(String path) {
        File f = fileOf(normalize(path));
        if (f.isFile() && !f.delete()) {
            throw new UncheckedIOException(new IOException("cannot delete " + path));
        }
    }

    /** Writes a zip with one folder per Dir holding its files; userAgent is not used. */
    public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
        try {
            ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8);
            for (BatchDownloadRequest.Dir dir : request.getDirs()) {
                for (BatchDownloadRequest.File file : dir.getFiles()) {
                    if (file == null) {
                        continue;
                    }
                    zip.putNextEntry(new ZipEntry(dir.getName() + "/" + file.getName()));
                    try (InputStream in = getInputStream(file.getPath())) {
                        IOUtils.copy(in, zip);
                    }
                    zip.closeEntry();
                }
            }
            zip.finish();
            zip.flush();
        } catch (IOException e) {
            throw new KDException(BosErrorCode.downloadFailed, e);
        }
    }

    public FileServiceExt getFileServiceExt() {
        return path -> fileOf(normalize(path)).getAbsolutePath();
    }

    private File root() {
        String root = SystemPropertyUtils.getProperty("file.root",
                new File(System.getProperty("java.io.tmpdir"), "kd-host-files").getPath());
        return new File(root, store).getAbsoluteFile();
    }

    /** The stored path ("/a/b.txt") of a path, a download url (its path= parameter) or a local path under the store. */
    String normalize(String path) {
        if (path == null || path.trim().isEmpty()) {
            return null;
        }
        String p = path.trim();
        int q = p.indexOf('?');
        if (q >= 0) {
            for (String pair : p.substring(q + 1).split("&")) {
                if (pair.startsWith("path=")) {
                    try {
                        p = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8.name());
                    } catch (IOException e) {
                        p = pair.substring(5);
                    }
                    break;
                }
            }
            q = p.indexOf('?');
            if (q >= 0) {
                p = p.substring(0, q);
            }
        }
        String rootPath = root().getPath().replace('\\', '/');
        p = p.replace('\\', '/');
        if (p.startsWith(rootPath + "/")) {
            p = p.substring(rootPath.length());
        }
        return p.startsWith("/") ? p : "/" + p;
    }

    private File fileOf(String path) {
        if (path == null) {
            throw new KDException(BosErrorCode.nullError, "file path");
        }
        File root = root();
        File f = new File(root, path).getAbsoluteFile().toPath().normalize().toFile();
        if (!f.toPath().startsWith(root.toPath())) {
            throw new KDException(BosErrorCode.fileIsExistFailed, "path outside the file store: " + path);
        }
        return f;
    }
}
