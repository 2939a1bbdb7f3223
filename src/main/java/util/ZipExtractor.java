package util;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.Enumeration;
import java.util.zip.ZipFile;

/**
 * Reads single entries of zip files, or unpacks them whole.
 */
public class ZipExtractor {

    /** The entry's text (UTF-8), or null when the zip or the entry can't be read. */
    public static String readZipEntry(String zipPath, String entryName) {
        try (ZipFile zip = new ZipFile(zipPath)) {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) {
                return null;
            }
            try (InputStream in = zip.getInputStream(entry)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } catch (IOException e) {
            LOG.E("ZipExtractor", zipPath + ": " + e);
            return null;
        }
    }

    /**
     * Unpacks every entry of the zip into the folder (made when missing); an existing file is
     * replaced only when overwrite. False when the zip can't be read or a file can't be written.
     */
    public boolean unzip(String zipPath, String dir, boolean overwrite) {
        try (ZipFile zip = new ZipFile(zipPath)) {
            String base = new File(dir).getCanonicalPath() + File.separator;
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                File target = new File(dir, entry.getName());
                if (!target.getCanonicalPath().startsWith(base)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else if (overwrite || !target.exists()) {
                    if (FILE.copy(zip.getInputStream(entry), target.getAbsolutePath()) < 0) {
                        return false;
                    }
                }
            }
            return true;
        } catch (IOException e) {
            LOG.E("ZipExtractor", zipPath + ": " + e);
            return false;
        }
    }
}
