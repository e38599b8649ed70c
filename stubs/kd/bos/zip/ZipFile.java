// Stand-in of the host platform API (kd.bos): a zip file on disk, written and read with java.util.zip.
package kd.bos.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.zip.exception.ZipException;
import kd.bos.zip.model.ZipParameters;
import org.apache.commons.io.IOUtils;

public class ZipFile {
    private final File file;
    private Charset charset = StandardCharsets.UTF_8;

    public ZipFile(String path) {
        this.file = new File(path);
    }

    /** The charset of entry names. */
    public void setCharset(Charset charset) {
        this.charset = charset == null ? StandardCharsets.UTF_8 : charset;
    }

    public File getFile() {
        return file;
    }

    /** Adds the folder's files (under the folder's name unless includeRootFolder is false); existing entries are kept. */
    public void addFolder(File folder, ZipParameters parameters) throws ZipException {
        if (folder == null || !folder.isDirectory()) {
            throw new ZipException("not a folder: " + folder);
        }
        boolean root = parameters == null || parameters.isIncludeRootFolder();
        String prefix = root ? folder.getName() + "/" : "";
        File tmp = new File(file.getAbsolutePath() + ".tmp");
        try {
            if (file.getParentFile() != null) {
                Files.createDirectories(file.getParentFile().toPath());
            }
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp), charset)) {
                List<String> names = new ArrayList<>();
                if (file.isFile()) {
                    try (java.util.zip.ZipFile old = new java.util.zip.ZipFile(file, charset)) {
                        for (Enumeration<? extends ZipEntry> en = old.entries(); en.hasMoreElements(); ) {
                            ZipEntry e = en.nextElement();
                            names.add(e.getName());
                            out.putNextEntry(new ZipEntry(e.getName()));
                            try (InputStream in = old.getInputStream(e)) {
                                IOUtils.copy(in, out);
                            }
                            out.closeEntry();
                        }
                    }
                }
                Path base = folder.toPath();
                List<Path> paths = new ArrayList<>();
                try (java.util.stream.Stream<Path> walk = Files.walk(base)) {
                    walk.filter(p -> !p.equals(base)).sorted().forEach(paths::add);
                }
                for (Path p : paths) {
                    String name = prefix + base.relativize(p).toString().replace(File.separatorChar, '/');
                    if (Files.isDirectory(p)) {
                        name += "/";
                    }
                    if (names.contains(name) || p.toAbsolutePath().equals(file.toPath().toAbsolutePath())
                            || p.toAbsolutePath().equals(tmp.toPath().toAbsolutePath())) {
                        continue;
                    }
                    out.putNextEntry(new ZipEntry(name));
                    if (!Files.isDirectory(p)) {
                        try (InputStream in = new FileInputStream(p.toFile())) {
                            IOUtils.copy(in, out);
                        }
                    }
                    out.closeEntry();
                }
            }
            Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            tmp.delete();
            throw new ZipException("cannot write " + file + ": " + e.getMessage(), e);
        }
    }

    /** Extracts every entry under dest (entries leaving dest are refused). */
    public void extractAll(String dest) throws ZipException {
        Path target = new File(dest).getAbsoluteFile().toPath().normalize();
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(file, charset)) {
            for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
                ZipEntry e = en.nextElement();
                Path out = target.resolve(e.getName()).normalize();
                if (!out.startsWith(target)) {
                    throw new ZipException("entry outside the target folder: " + e.getName());
                }
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                    continue;
                }
                Files.createDirectories(out.getParent());
                try (InputStream in = zip.getInputStream(e); OutputStream o = Files.newOutputStream(out)) {
                    IOUtils.copy(in, o);
                }
            }
        } catch (IOException e) {
            throw new ZipException("cannot extract " + file + ": " + e.getMessage(), e);
        }
    }

}
