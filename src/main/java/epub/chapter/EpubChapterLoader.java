/*
 * Opens an EPUB-style book through the inherited layoutCore and builds its chapter list on first
 * request. It restores the reading position and serves embedded resources as whole or byte-range
 * responses. Chapter caching works through an inclusive index range one chapter at a time.
 * cacheChapters skips chapters whose serialized file already exists and asks PackFeeRequester to
 * download the first missing one. When CacheStepListener is invoked, it restarts the walk at the
 * next index. Book metadata is copied from layoutCore into bookItem once, in syncBookInfo, and
 * stored through DBAdapter.
 */
package epub.chapter;

import android.net.Uri;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.chap.SerializedEpubChapterListXML;
import com.torbedor.iReader.tools.FILE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.order.CartoonDownloader;

import app.download.epub.DownloadManager;
import app.download.epub.PackFeeRequester;

import app.task.DownloadListener;

import webserver.ChmStreamUtil;
import webserver.ResourceStreamHandler;

import app.task.ChapTask;

public class EpubChapterLoader extends AbsBook {

    /**
     * Created lazily by getChapters. While it is null, getChapterListVersion and getChapterPvCount
     * return 0.
     */
    public SerializedEpubChapterListXML chapterList;

    /**
     * Reassigned on every serve call, so it refers to whichever resource stream was opened last.
     */
    public InputStream resourceStream;

    /**
     * Reports the outcome of one chapter download. Success sends 91073 with the chapter index;
     * failure sends 90072 with the book id and the index.
     */
    public static class CacheDoneListener implements DownloadListener {

        public int bookId;

        public int chapterIndex;

        public CacheDoneListener(int bookId, int chapterIndex, int lastChap) {
            this.bookId = bookId;
            this.chapterIndex = chapterIndex;
        }

        @Override
        public void onResult(ChapTask task, boolean success, Object e) {
            if (success) {
                APP.sendMessage(91073, Integer.valueOf(chapterIndex));
            } else {
                APP.sendMessage(90072, bookId, chapterIndex);
            }
        }
    }

    /**
     * Keeps the range walk going by calling startCaching with the next index, whatever the
     * outcome. For example, chapter 5 of range 5..8 leads to startCaching(bookId, 6, 8).
     */
    public static class CacheStepListener implements DownloadListener {

        public int bookId;

        public int chapterIndex, lastIndex;

        public CacheStepListener(int bookId, int chapterIndex, int lastChap) {
            this.bookId = bookId;
            this.chapterIndex = chapterIndex;
            this.lastIndex = lastChap;
        }

        @Override
        public void onResult(ChapTask task, boolean success, Object e) {
            // The pre-increment updates the field before the call, so the next index is passed.
            startCaching(bookId, ++chapterIndex, lastIndex);
        }
    }

    /**
     * 缓存章节
     */
    public static void cacheChapters(int bookId, int beginIndex, final int endIndex) {

        final int lastIndex = endIndex;

        // The range is inclusive: begin 3 and end 3 process chapter 3 alone. A begin index past
        // the end is the empty range that stops the walk.
        if (beginIndex > endIndex) {
            return;
        }
        final String fileName = PATH.getSerializedEpubChapPathName(bookId, beginIndex);
        // An already cached chapter sends 920036 and moves straight on by recursing. A run of
        // cached chapters therefore adds one stack frame per chapter.
        if (FILE.isExist(fileName)) {
            APP.sendMessage(920036, Integer.valueOf(beginIndex));
            cacheChapters(bookId, ++beginIndex, endIndex);
            return;
        }

        DownloadListener doneListener = new CacheDoneListener(bookId, beginIndex, lastIndex);
        // The step listener starts at beginIndex, so its increment resumes at beginIndex + 1.
        // After this request, continuing depends on that listener.
        CacheStepListener stepListener = new CacheStepListener(bookId, beginIndex, endIndex);
        PackFeeRequester.getInstance().downloadChapter(bookId, beginIndex, stepListener, doneListener, true);
    }

    public static void startCaching(int bookId, int beginIndex, int lastIndex) {
        cacheChapters(bookId, beginIndex, lastIndex);
    }

    public EpubChapterLoader(String bookPath) {
        super(bookPath);

    }

    @Override
    public void cacheNextChapters(int chapterIndex) {
        // bookProperty is set by syncBookInfo; without it there is no book id to cache under.
        if (bookProperty == null) {
            return;
        }

        chapterIndex = chapterIndex + 1;
        // For example, reading chapter 10 with a preload count of 3 caches chapters 11 through 14.
        // Because the end is inclusive, that is count + 1 chapters.
        int lastIndex = chapterIndex + DownloadManager.getInstance().getPreloadCount();
        EpubChapterLoader.cacheChapters(bookProperty.getBookId(), chapterIndex, lastIndex);
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    /**
     * Acts only while bookProperty is still null and layoutCore exists. If layoutCore yields no
     * property, a later call tries again.
     */
    private void syncBookInfo() {
        if (layoutCore != null) {
            if (bookProperty == null) {
                bookProperty = layoutCore.getBookProperty();

                if (bookProperty != null) {

                    bookItem.mAuthor = bookProperty.getBookAuthor();
                    bookItem.mName = bookProperty.getBookName();
                    bookItem.mBookID = bookProperty.getBookId();
                    bookItem.mType = bookProperty.getBookType();

                    // Auto-order sync applies only when the book id is non-zero and matches the
                    // book CartoonDownloader holds. The flag is stored as 1 or 0, and
                    // onAutoOrderChanged fires only when the value changes.
                    if (bookItem.mBookID != 0
                            && (bookItem.mBookID == CartoonDownloader.getInstance().getBookId())) {
                        int autoOrder = CartoonDownloader.getInstance().isAutoOrder() ? 1 : 0;
                        if (bookItem.mAutoOrder != autoOrder) {
                            bookItem.mAutoOrder = CartoonDownloader.getInstance().isAutoOrder() ? 1 : 0;
                            CartoonDownloader.getInstance().onAutoOrderChanged();
                        }
                    }

                    // The fine-book flag goes to layoutCore, and then the updated bookItem is
                    // saved.
                    isFineBook = bookProperty.isFineBookNotFromEbk;
                    layoutCore.setFineBook(isFineBook);
                    DBAdapter.getInstance().updateBook(bookItem);
                }
            }
        }
    }

    @Override
    public int getChapterListVersion() {
        int version = 0;
        if (chapterList == null) {
            version = 0;
        } else {
            // A positive server version wins; otherwise the local one is used. For example, server
            // 0 and local 4 give 4.
            if (chapterList.mServerChapListVersion > 0) {
                version = chapterList.mServerChapListVersion;
            } else {
                version = chapterList.mLocalChapListVersion;
            }
        }
        return version;
    }

    /**
     * Requires that getChapters has already created chapterList.
     */
    public boolean isChapterListCompleted() {
        return chapterList.getIsCompleted();
    }

    @Override
    public int getChapterPvCount() {
        return chapterList == null ? 0 : chapterList.mChapListPvs;
    }

    @Override
    public ArrayList<ChapterItem> getChapters(boolean isPosition) {
        if (chapterList == null) {
            // syncBookInfo runs first so that bookItem carries the id and metadata the list is
            // built from. On this first call isPosition is not used.
            syncBookInfo();
            chapterList = new SerializedEpubChapterListXML(bookItem);
            return chapterList.init();
        } else {
            return chapterList.getChapters(isPosition, getCurrentPosition());
        }
    }

    public boolean isChapterMissing(int chapterIndex) {
        if (layoutCore == null) {
            return false;
        }

        // With no layoutCore, no chapter is reported as missing.
        return !layoutCore.hasCatalogChapter(chapterIndex);
    }

    @Override
    public boolean restoreReadingPosition() {
        if (layoutCore == null) {
            return false;
        }
        // Book info and all three configs are applied before openPosition, so the saved position
        // opens under the current settings.
        syncBookInfo();
        applyReadConfig();
        applyLayoutConfig();
        applyCoreConfig();
        String position = readPosition;
        return layoutCore.openPosition(position, openFlags);
    }

    @Override
    public int getFormatCode() {
        // Format code 24, distinct from the 8 and 23 of the sibling book types.
        return 24;
    }

    @Override
    public ResourceStreamHandler getResourceHandler() {
        // Built once and then reused from resourceHandler on every later call.
        if (resourceHandler == null) {
            resourceHandler = new ResourceStreamHandler() {

                @Override
                public boolean serve(OutputStream os, String url, int _start, int _end)
                        throws IOException {
                    Uri uri = Uri.parse(url);
                    // The resource path arrives in the "path" query parameter. A missing or empty
                    // value gets a not-found response.
                    String QS_FILENAME = "path";
                    String value = uri.getQueryParameter(QS_FILENAME);
                    if (value == null || value.equals("")) {
                        ChmStreamUtil.writeNotFound(os, url);
                    } else {
                        String suffix = ChmStreamUtil.getMimeType(value);

                        int needIndex = -1;
                        int start = _start;
                        int available = 0;
                        int len = 0;
                        int bufferSize = 10240;
                        byte[] buff = new byte[bufferSize];

                        resourceStream = layoutCore.createResStream(value);
                        // Keeps this call's stream so the finally block closes it even if another
                        // call replaces resourceStream.
                        InputStream openedStream = resourceStream;
                        try {
                        available = resourceStream.available();

                        // A negative start sends the whole resource: a header sized by
                        // available(), then copying until read returns 0 or -1.
                        if (start < 0) {
                            ChmStreamUtil.writeHeader(os, resourceStream.available(), suffix);
                            while (!((needIndex = resourceStream.read(buff)) <= 0)) {
                                os.write(buff, 0, needIndex);
                            }
                            os.flush();
                            os.close();
                        } else {
                            resourceStream.skip(start);
                            // End is clamped to the available length, and end - start bytes are
                            // sent. With available 5000 and start 1000, an _end of 3000 gives 2000
                            // bytes and an _end of 8000 gives 4000.
                            int end = available > _end ? _end : available;
                            needIndex = end - start;// 计算应该读的字节
                            ChmStreamUtil.writeRangeHeader(os, needIndex, suffix, start, end, available);
                            while (needIndex > 0) {
                                // Each read is limited to the buffer size or the remaining count,
                                // whichever is smaller. Reading stops early at end of stream.
                                len = resourceStream.read(buff, 0, Math.min(buff.length, needIndex));
                                if (len < 0) {
                                    break;
                                }
                                needIndex -= len;
                                os.write(buff, 0, len);
                            }
                            os.flush();
                            os.close();
                        }
                        } finally {
                            if (openedStream != null) {
                                openedStream.close();
                            }
                        }
                    }
                    // Returns false on every path, including after a full response.
                    return false;
                }

                @Override
                public boolean supportsRange() {
                    // Matches the range branch in serve.
                    return true;
                }

                @Override
                public boolean isOpen() {
                    return layoutCore.isBookOpened();
                }
            };
        }
        return resourceHandler;
    }

    @Override
    public void resetNewChapCount(float fProgress, float fChapterPercent) {
        // The new-chapter count is cleared before the superclass handles progress.
        bookItem.mNewChapCount = 0;

        super.resetNewChapCount(fProgress, fChapterPercent);
    }
}
