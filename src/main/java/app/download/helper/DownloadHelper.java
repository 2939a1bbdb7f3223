package app.download.helper;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import app.download.epub.ChapPackDownloadTask;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * What a serialized EPUB has on the device: its header (the book file), its public resources and
 * its chapter list, and the zip that brings all three at once.
 */
public class DownloadHelper {
    /** The zip's entries: the header, the public resources, the chapter list. */
    public static final String ENTRY_HEADER = "header";
    public static final String ENTRY_PUB_RES = "pubres";
    public static final String ENTRY_CHAP_LIST = "chaplist";

    /** A book with none of its parts on the device gets them in one zip. */
    public static boolean needZipDownload(String bookName, int bookId) {
        return !FILE.isExist(PATH.getSerializedEpubBookDir(bookId) + bookName) && !hasPubRes(bookId) && !hasChapList(bookId);
    }

    /** The download manager's key of a book's chapter job. */
    public static String getChapterKey(String bookId) {
        return "ChapDownloadTask_" + bookId;
    }

    /** The download manager's key of a book's paid pack job. */
    public static String getPackKey(String bookId) {
        return ChapPackDownloadTask.TAG_PREFIX + bookId + "_" + ChapPackDownloadTask.MODE_PAID;
    }

    /** Whether a public resource file of any version (renamed from version 0) is there. */
    public static boolean hasPubRes(int bookId) {
        String[] names = new File(PATH.getSerializedEpubBookDir(bookId)).list();
        String unversioned = new File(PATH.getSerializedEpubResPathName(bookId, 0)).getName();
        for (String name : names == null ? new String[0] : names) {
            if (name.startsWith(PATH.PUB_RES_PREFIX) && !name.equals(unversioned)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasChapList(int bookId) {
        return FILE.isExist(PATH.getChapListPathName_New(bookId));
    }

    /**
     * Unpacks the zip: the header to bookPath, the public resources to their version-0 name, the
     * chapter list to its place. False when the zip can't be read or lacks the header.
     */
    public static boolean unzipPreRes(int bookId, String zipPath, String bookPath) {
        boolean header = false;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String target = ENTRY_HEADER.equals(entry.getName()) ? bookPath
                        : ENTRY_PUB_RES.equals(entry.getName()) ? PATH.getSerializedEpubResPathName(bookId, 0)
                        : ENTRY_CHAP_LIST.equals(entry.getName()) ? PATH.getChapListPathName_New(bookId) : null;
                if (target != null) {
                    if (FILE.copy(new FilterInputStream(zip) {
                        @Override
                        public void close() {
                            // the zip stays open for its next entry
                        }
                    }, target + ".tmp") < 0 || !FILE.rename(target + ".tmp", target)) {
                        return false;
                    }
                    header |= target.equals(bookPath);
                }
            }
        } catch (IOException e) {
            LOG.e(e);
            return false;
        }
        new File(zipPath).delete();
        return header;
    }

    /** Notes on the catalog which shelf book the download belongs to, when it had none. */
    public static void updateCatalog(BookCatalog catalog, DownloadInfo info, Object extra) {
        if (catalog.relBookId == 0) {
            catalog.relBookId = info.bookId;
        }
    }
}
