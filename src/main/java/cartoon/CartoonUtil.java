package cartoon;

import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;

/**
 * Cartoon (comic) helpers: which books are cartoons, their local chapter counts, and opening one in
 * the cartoon reader.
 */
public class CartoonUtil {
    /** The book catalogue type of a cartoon. */
    public static final int CATALOG_TYPE_CARTOON = 1;
    /** The shelf marks a cartoon by this value in its downtotalsize column. */
    public static final int CARTOON_DOWN_TOTAL_SIZE = 4369;
    public static final String CARTOON_ACTIVITY = "com.torbedor.iReader.cartoon.ui.ActivityCartoon";

    public static boolean isCartoonType(int catalogType) {
        return catalogType == CATALOG_TYPE_CARTOON;
    }

    public static boolean isCartoon(int downTotalSize) {
        return downTotalSize == CARTOON_DOWN_TOTAL_SIZE;
    }

    /**
     * Opens the cartoon reader at the given chapter (paint) and page, as it reads them from its
     * extras.
     */
    public static void openCartoon(String cartoonId, int paintId, int pageId) {
        Context context = APP.getCurrActivity() != null ? APP.getCurrActivity() : APP.getAppContext();
        Intent intent = new Intent();
        intent.setClassName(context, CARTOON_ACTIVITY);
        intent.putExtra("cartoonId", cartoonId);
        intent.putExtra("paintId", paintId);
        intent.putExtra("pageId", pageId);
        if (APP.getCurrActivity() == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The number of chapters kept locally for the cartoon, as the cartoon book keeps it in its
     * shelf row when its chapter list arrives; 0 when unknown.
     */
    public static int getChapterCount(String cartoonId) {
        BookItem book = DBAdapter.getInstance().queryBookID(parseId(cartoonId));
        return book == null ? 0 : book.mChapterCount;
    }

    /**
     * An epub that is a downloaded cartoon opens in the cartoon reader. The comic reader keeps its
     * chapters as ".paint" files under the comic's folder, never as an epub, so every epub goes on
     * to the text reader.
     */
    public static boolean tryOpenCartoonEpub(String path) {
        return false;
    }

    /**
     * A cartoon's read position: its chapter (paint) and page, as saveReadPosition writes them, at
     * [0] and [1]. A book not read yet, or a position that is not one, starts at chapter 1, page 1.
     */
    public static int[] parsePosition(String position) {
        int[] indexes = {1, 1};
        String[] parts = position == null ? new String[0] : position.split(",");
        for (int i = 0; i < 2 && i < parts.length; i++) {
            int value = parseId(parts[i].trim());
            if (value > 0) {
                indexes[i] = value;
            }
        }
        return indexes;
    }

    /** Keeps the book's read position as "chapter,page". */
    public static void saveReadPosition(BookItem book, int chapterIndex, int pageIndex) {
        if (book == null) {
            return;
        }
        book.mReadPosition = chapterIndex + "," + pageIndex;
        if (book.mID > 0) {
            DBAdapter.getInstance().updateBook(book);
        }
    }

    private static int parseId(String id) {
        try {
            return Integer.parseInt(id);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Whether the shelf's downtotalsize marks a downloaded cartoon. */
    public static boolean isDownloadSizeValid(int downTotalSize) {
        return isCartoon(downTotalSize);
    }

    /** The cover of a cartoon kept at its read position's chapter folder. */
    public static String getCoverPath(String readPosition) {
        return com.torbedor.iReader.app.PATH.getCoverDir() + "cartoon_" + readPosition + ".jpg";
    }

    /** The task option of a page or chapter head that the reader waits for (shown, with messages). */
    public static final int TASK_READ = 11;
    /** The task option of a page or head loaded ahead, in the background (no messages). */
    public static final int TASK_PRELOAD = 10;

    /** The cache key of a chapter's opened core: a downloaded chapter and an online one differ. */
    public static String buildCartKey(String bookId, int chapterId, boolean downloadPaint) {
        return bookId + "_" + chapterId + (downloadPaint ? "_online" : "_local");
    }

    /** The preload window's key of one page. */
    public static String buildPageKey(String bookId, int chapterId, int pageIndex) {
        return bookId + "_" + chapterId + "_" + pageIndex;
    }

    /** A page the reader waits for goes ahead of pages loaded in the background. */
    public static boolean checkPriority(int priority) {
        return isFeeChapter(priority);
    }

    /** Whether a page's results are reported: only for pages the reader waits for. */
    public static boolean isFeeChapter(int priority) {
        return priority == TASK_READ;
    }

    /** Whether a head result comes from the reader's own request (and so is reported). */
    public static boolean isFeeType(int feeType) {
        return feeType == TASK_READ;
    }

    public static boolean isValidSource(int sourceType) {
        return sourceType == TASK_READ;
    }

    public static boolean shouldNotify(int taskOption) {
        return taskOption == TASK_READ;
    }

    /** A bookmark's position, as parsePosition reads it. */
    public static int[] decodePosition(String position) {
        return parsePosition(position);
    }

    /** Drops a head file kept from an earlier visit, so that the head is fetched again. */
    public static void deleteCache(String headPath) {
        com.torbedor.iReader.tools.FILE.delete(headPath);
    }

    private static String sCurrentKey;

    /** A new key for the book being opened; getCurrentKey gives it back. */
    public static String generateBookKey() {
        sCurrentKey = String.valueOf(System.currentTimeMillis());
        return sCurrentKey;
    }

    public static String getCurrentKey() {
        return sCurrentKey == null ? generateBookKey() : sCurrentKey;
    }

    public static android.graphics.BitmapFactory.Options getDecodeOptions() {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;
        return options;
    }

    /** The screenshot of a read position, which the shelf shows as the comic's cover. */
    public static String getScreenshotPath(String readPosition) {
        return getCoverPath(readPosition);
    }

    /** Whether a page's image is still to come: neither in the image cache nor on disk. */
    public static boolean isLoadingPage(com.torbedor.iReader.cartoon.CartoonPaintHead.CartoonPaintPage page) {
        return page != null && !com.torbedor.iReader.tools.FILE.isExist(page.getImageSource())
                && com.torbedor.iReader.cache.VolleyLoader.getInstance().getImageLoader().getImageCache().get(page.getImageSource()) == null;
    }

    /** Whether a page can be shown: it has its content and its image is in. */
    public static boolean isPageReady(com.torbedor.iReader.cartoon.CartoonPaintHead.CartoonPaintPage page) {
        return page != null && page.content != null && !isLoadingPage(page);
    }

    public static boolean needsLoad(com.torbedor.iReader.cartoon.CartoonPaintHead.CartoonPaintPage page) {
        return page != null && page.content != null && isLoadingPage(page);
    }

    /**
     * The shelf row of the comic, or a new one for a comic not on the shelf, at the given chapter
     * and page when it has no read position yet.
     */
    public static BookItem loadBookItem(String bookId, int chapterId, int pageIndex) {
        BookItem book = DBAdapter.getInstance().queryBookID(parseId(bookId));
        if (book == null) {
            book = new BookItem();
            book.mBookID = parseId(bookId);
            book.mFile = com.torbedor.iReader.app.PATH.getCartoonDir(bookId);
            book.mDownTotalSize = CARTOON_DOWN_TOTAL_SIZE;
        }
        if (chapterId > 0) {
            book.mReadPosition = chapterId + "," + Math.max(pageIndex, 1);
        } else if (book.mReadPosition == null || book.mReadPosition.length() == 0) {
            book.mReadPosition = "1,1";
        }
        return book;
    }

    /** Writes the comic's shelf row, when it has one. */
    public static void saveBookItem(BookItem book) {
        if (book != null && book.mID > 0) {
            DBAdapter.getInstance().updateBook(book);
        }
    }

    public static void saveBookInfo(BookItem book) {
        saveBookItem(book);
    }

    /** The comic's head of a chapter, from the head file's text (JSON); null when it is not one. */
    public static com.torbedor.iReader.cartoon.CartoonPaintHead parseHead(String text) {
        if (text == null) {
            return null;
        }
        try {
            org.json.JSONObject json = new org.json.JSONObject(text);
            org.json.JSONArray pages = json.getJSONArray("pages");
            com.torbedor.iReader.cartoon.CartoonPaintHead head = new com.torbedor.iReader.cartoon.CartoonPaintHead();
            head.mBookId = json.getString("bookId");
            head.mChapID = json.getInt("chapId");
            head.mChapName = json.optString("chapName");
            head.mBookName = json.optString("bookName");
            head.mOpenType = json.optInt("openType", 1);
            head.mReadType = json.optInt("readType", 3);
            for (int i = 0; i < pages.length(); i++) {
                org.json.JSONObject item = pages.getJSONObject(i);
                com.torbedor.iReader.cartoon.CartoonPaintHead.CartoonPaintPage page = new com.torbedor.iReader.cartoon.CartoonPaintHead.CartoonPaintPage();
                page.paintHead = head;
                page.pageIndex = i + 1;
                page.content = item.getString("url");
                page.cartoonId = URL.appendURLParam(page.content);
                page.sourceType = item.optInt("size");
                page.width = item.optInt("width");
                page.height = item.optInt("height");
                page.tag = head.mBookId + "_" + head.mChapID + "_" + page.pageIndex;
                page.headPageIndex = item.optInt("image", page.pageIndex);
                page.regionIndex = item.optInt("region", page.pageIndex);
                page.rectTop = item.optInt("top");
                page.rectRight = item.optInt("right", page.width);
                page.rectBottom = item.optInt("bottom", page.height);
                head.mPages.add(page);
            }
            return head;
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    /** Opens a chapter (paint) of the comic at a page, from the chapters screen and bookmarks. */
    public static void openPaint(int cartoonId, int paintId, int pageId) {
        openCartoon(String.valueOf(cartoonId), paintId, pageId);
    }

    /** Opens a web page (order, batch buying) in the app's web screen. */
    public static void openUrl(android.app.Activity activity, String url) {
        com.torbedor.iReader.plugin.PluginRely.startActivityOrFragment(activity, url, null);
    }

    /** Orders the unfinished chapter downloads by chapter. */
    public static void sortTasks(java.util.List<app.cartoon.download.DownloadItem> tasks) {
        java.util.Collections.sort(tasks, new java.util.Comparator<app.cartoon.download.DownloadItem>() {
            @Override
            public int compare(app.cartoon.download.DownloadItem lhs, app.cartoon.download.DownloadItem rhs) {
                return Integer.compare(lhs.chapterIndex, rhs.chapterIndex);
            }
        });
    }

    /** The reader's download bar: the chapter menu of the comic. */
    public static void startDownload(String bookId, String bookName, int chapterId) {
        showDownloadMenu(bookId, bookName, chapterId);
    }

    /**
     * The comic's chapters with their download state, from its chapter list (kept, else
     * downloaded): the picked ones are queued, or, with Delete, their downloaded files removed
     * (PaintDeleteThread).
     */
    public static void showDownloadMenu(final String cartoonId, String bookName, int chapterId) {
        ChapterDownloadTask task = new ChapterDownloadTask(new ChapterDownloadTask.ChapterTaskParams(true, true, cartoonId));
        task.setListener(new PaintDownloadListener() {
            private boolean shown;

            @Override
            public void onStatusChanged(int status, final com.torbedor.iReader.cartoon.ParserPaints paints, String msg) {
                if (shown || paints == null || paints.getPaints() == null || status == STATUS_START) {
                    return;
                }
                shown = true;
                com.torbedor.iReader.app.IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        showChapterMenu(cartoonId, paints.getPaints());
                    }
                });
            }
        });
        task.start();
    }

    private static void showChapterMenu(final String cartoonId, final java.util.List<com.torbedor.iReader.cartoon.CartoonPaint> paints) {
        android.app.Activity activity = APP.getCurrActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        app.cartoon.download.DownloadQueue queue = app.cartoon.download.CartoonChapterManager.getInstance().getQueue(cartoonId);
        String[] labels = new String[paints.size()];
        final boolean[] picked = new boolean[paints.size()];
        for (int i = 0; i < labels.length; i++) {
            int id = paints.get(i).mPaintId;
            com.torbedor.iReader.core.download.DOWNLOAD_INFO info = queue.getDownloadInfo(id);
            int state = com.torbedor.iReader.tools.FILE.isExist(com.torbedor.iReader.app.PATH.getPaintPath(cartoonId, String.valueOf(id)))
                    ? 4 : info == null ? 0 : info.downloadStatus;
            labels[i] = paints.get(i).mPaintName + " · " + activity.getResources().getStringArray(
                    com.vellelor.cata.akmh.R.array.cartoon_download_states)[state];
        }
        new android.app.AlertDialog.Builder(activity)
                .setTitle(com.vellelor.cata.akmh.R.string.cartoon_download_title)
                .setMultiChoiceItems(labels, picked, new android.content.DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which, boolean isChecked) {
                        picked[which] = isChecked;
                    }
                })
                .setPositiveButton(com.vellelor.cata.akmh.R.string.cartoon_download_start, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        java.util.List<Integer> ids = new java.util.ArrayList<>();
                        for (int i = 0; i < picked.length; i++) {
                            if (picked[i]) {
                                ids.add(paints.get(i).mPaintId);
                            }
                        }
                        app.cartoon.download.CartoonChapterManager.getInstance().addDownloads(cartoonId, ids);
                    }
                })
                .setNeutralButton(com.vellelor.cata.akmh.R.string.cartoon_download_delete, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        java.util.ArrayList<Integer> ids = new java.util.ArrayList<>();
                        for (int i = 0; i < picked.length; i++) {
                            if (picked[i]) {
                                ids.add(paints.get(i).mPaintId);
                            }
                        }
                        new PaintDeleteThread(cartoonId, ids).start();
                    }
                })
                .setNegativeButton(com.vellelor.cata.akmh.R.string.btn_cancel, null)
                .show();
    }
}
