package download.chapter;

import java.util.HashSet;

import download.ChapterCacheManager;

/**
 * Downloads an online EBK3 book's chapters from one on: they wait in the chapter cache of the
 * book read; a book's file is downloading while its chapters wait.
 */
public class ChapterDownloader {
    private static final ChapterDownloader instance = new ChapterDownloader();
    private final HashSet<String> downloading = new HashSet<String>();

    public static ChapterDownloader getInstance() {
        return instance;
    }

    public synchronized boolean isDownloading(String bookFile) {
        return downloading.contains(bookFile) && !ChapterCacheManager.getInstance().chapters.isEmpty();
    }

    /** Queues the chapters from startChapter to chapterCount (counted from 1) of the book. */
    public synchronized void startDownload(int bookId, int startChapter, String bookFile, int chapterCount) {
        ChapterCacheManager.getInstance().setCurrentBook(bookId, 1);
        for (int chapter = startChapter; chapter <= chapterCount; chapter++) {
            ChapterCacheManager.getInstance().addChapter(bookId, chapter - 1, 1);
        }
        downloading.clear();
        downloading.add(bookFile);
    }
}
