/*
 * Unpacks a repository export archive into a folder, reading entry names as GBK so they match how
 * the export wrote them. unzipFile is the only entry point; it keeps no state and creates whatever
 * folders it needs.
 */
package kd.ai.gai.core.repo.exp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Zip helpers of the repository export/import.
 */
public class ZipUtil {

    /**
     * Entry names of an exported repository zip are written in GBK (GaiRepoExpUtils.zipFromAppDir).
     */
    private static final Charset ENTRY_NAME_CHARSET = Charset.forName("GBK");

    private ZipUtil() {
    }

    /**
     * Extracts every entry of zipFile under destDir, keeping the entries' folders. An entry whose
     * path would leave destDir is refused.
     */
    public static void unzipFile(File zipFile, File destDir) throws IOException {
        // Made absolute and normalized so that it and every resolved entry path share one form for
        // the containment check below.
        Path target = destDir.getAbsoluteFile().toPath().normalize();
        Files.createDirectories(target);
        try (ZipFile zip = new ZipFile(zipFile, ENTRY_NAME_CHARSET)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Normalizing folds any ".." segments: with target /data/out, the entry ../x
                // becomes /data/x, which does not start with /data/out and is refused.
                // Path.startsWith compares whole name elements, so /data/outx does not count as
                // inside.
                Path out = target.resolve(entry.getName()).normalize();
                if (!out.startsWith(target)) {
                    throw new IOException("zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                    continue;
                }
                // The parent is created because an archive may list a file without listing its
                // folder first. An existing file at the path is overwritten.
                Files.createDirectories(out.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
