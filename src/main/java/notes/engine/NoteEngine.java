/*
 * Loads a handwritten-note book from a JSON index file and renders its pages into bitmaps on a
 * dedicated low-priority background thread. Callers post requests as messages: load a book, load
 * all pages, render a page, or quit. NoteEngineHandler processes these one at a time while holding
 * the engine's monitor, the same lock that loadBook and loadPage take. It reports results through
 * a NoteCallback with numeric codes. The current book lives in the volatile book field; each load
 * replaces it, and the getters read it from any thread. The static helpers readBook, readSummary,
 * toSummary and renderPageFrom need no engine instance.
 */
package notes.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import noteutil.BitmapHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteEngine {
    /**
     * Results of loadBook: STATUS_EMPTY when the book or its metadata could not be read,
     * STATUS_MULTI_PAGE when the metadata version is above 2, otherwise STATUS_OK.
     */
    public static final int STATUS_EMPTY = 0x1002;
    public static final int STATUS_OK = 0x1001;
    public static final int STATUS_MULTI_PAGE = 0x1003;

    /**
     * Message codes for the engine thread. The handler below acts only on MSG_RENDER_PAGE,
     * MSG_LOAD_ALL_PAGES, MSG_QUIT and MSG_LOAD_BOOK; any other code passes through its switch
     * with no effect.
     */
    public static final int MSG_SAVE = 0x1004;
    public static final int MSG_REMOVE_PAGE = 0x1005;
    public static final int MSG_QUIT = 0x1000;
    public static final int MSG_RESERVED = 0x1006;
    public static final int MSG_LOAD_BOOK = 0x1007;
    public static final int MSG_OPEN = 0x1008;
    public static final int MSG_CLOSE = 0x1009;
    public static final int MSG_RESERVED_4113 = 0x1011;
    public static final int MSG_RESERVED_4112 = 0x1010;

    public static final int MSG_LOAD_ALL_PAGES = 0x1500;
    public static final int MSG_RENDER_PAGE = 0x1501;

    /**
     * Bundle keys for MSG_RENDER_PAGE. PARAM_SCALE carries the integer divisor passed as sceWidth,
     * not a float scale.
     */
    public static final String PARAM_NOTE_PAGE = "param_note_page";
    public static final String PARAM_SCALE = "param_scale";

    public static final String THREAD_NAME = "NoteEngineThread";

    /**
     * Written by loadBook on the engine thread and read by the public getters on caller threads.
     * Volatile makes the new reference visible. The getters copy it into a local once, so a reload
     * between the null check and the use cannot swap it underneath them.
     */
    public volatile NoteBook2 book;
    /**
     * Bound to the engine thread's looper; every request method posts through it.
     */
    public NoteEngineHandler handler;
    /**
     * Receives only MSG_LOAD_BOOK results, since the other requests carry their own callback in
     * msg.obj. It is set to null on MSG_QUIT.
     */
    public NoteCallback callback;

    public NoteEngine() {
        HandlerThread thread = new HandlerThread(THREAD_NAME);
        // Priority 1 is Thread.MIN_PRIORITY, so parsing and rendering yield to busier threads.
        thread.setPriority(1);
        thread.start();
        // getLooper blocks until the started thread has prepared its looper, so the handler is
        // usable as soon as the constructor returns.
        handler = new NoteEngineHandler(thread.getLooper());
    }

    /**
     * Reads and parses one page file without its images and tags it with its name and index.
     * Returns null when no book is loaded, when the index has no page name, or when reading or
     * parsing throws; the exception is only logged.
     */
    private synchronized NotePage loadPage(int pageIndex) {
        if (null == book) {
            return null;
        }

        try {
            String pageName = book.getPageName(pageIndex);
            if (TextUtils.isEmpty(pageName)) {
                return null;
            }

            String page = FILE.read(book.resolvePath(pageName));
            NotePage note = NoteParser.parsePage(new JSONObject(page));
            note.mPageName = pageName;
            note.mPageNum = pageIndex;

            return note;
        } catch (Exception e) {
            LOG.e(e);
        }

        return null;
    }

    /**
     * Draws one page into a new RGB_565 bitmap at the given scale. The order is: base image or
     * background colour, then each embedded picture rotated and scaled into its rectangle, then
     * the overlay picture on top. The method is not synchronized itself; it runs inside
     * handleMessage, which already holds the engine lock. Returns null when there is no book, the
     * page is unknown, or any exception occurs.
     */
    private Bitmap renderBitmap(int pageIndex, float scale) {
        if (null == book) {
            return null;
        }

        try {
            String pageName = book.getPageName(pageIndex);
            if (TextUtils.isEmpty(pageName)) {
                return null;
            }

            String page = FILE.read(book.resolvePath(pageName));
            NotePage note = NoteParser.parsePage(new JSONObject(page));
            note.setPageFile(book.getPageData(pageName));

            // The base image is optional. A missing resource name or an undecodable file leaves
            // the page without one, and the page is then filled with its background colour
            // instead.
            String resName = book.getResName(pageName);
            Bitmap basic = null;
            if (!TextUtils.isEmpty(resName)) {
                basic = BitmapFactory.decodeFile(book.resolvePath(resName));
            }

            if (null != basic) {
                NotePage.PicInfo pic = new NotePage.PicInfo();
                pic.resName = resName;
                pic.bitmap = basic;
                note.setBasePic(pic);
            }

            // Output size is page size times scale, truncated to int. For example, a 1080 by 1920
            // page at scale 0.5 gives a 540 by 960 bitmap.
            int width = (int) (note.getWidth() *
                    scale);
            int height = (int) (note.getHeight() *
                    scale);
            Bitmap bitmap = NoteBitmaps.createBitmap(width, height,
                    Bitmap.Config.RGB_565, false);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                    | Paint.FILTER_BITMAP_FLAG);

            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.TRANSPARENT,
                    PorterDuff.Mode.CLEAR);

            RectF baseArea = null;
            NotePage.PicInfo basePic = note.getBasePic();
            if (null != basePic && basePic.bitmap != null) {
                // 画底图，铺满整个页面；没有底图时用背景色填充
                baseArea = new RectF();
                baseArea.set(0, 0, width, height);
                canvas.drawBitmap(basePic.bitmap, null,
                        baseArea, paint);

                // Each decoded image is recycled right after it is drawn, so at most one source
                // bitmap is held alongside the output at a time.
                basePic.bitmap.recycle();
                basePic.bitmap = null;
            } else {
                canvas.drawColor(note.getBackgroundColor());
            }

            List<NotePage.PicInfo> pics = note.getPics();
            // matrix and baseArea are shared by every picture and by the overlay. baseArea is
            // reused as scratch space for each picture's scaled rectangle.
            Matrix matrix = null;
            if (null != pics && pics.size() > 0) {
                // 画页面中的小图
                matrix = new Matrix();
                if (null == baseArea) {
                    baseArea = new RectF();
                }
                Iterator<NotePage.PicInfo> it = pics.iterator();
                while (it.hasNext()) {
                    NotePage.PicInfo info = it.next();
                    String path = book.resolvePath(info.resName);
                    // Pictures whose file is gone are removed through the iterator, which avoids a
                    // ConcurrentModificationException. Their md5 entry is also dropped from the
                    // book's resource table, so neither the page nor the book keeps pointing at
                    // the missing file.
                    if (!FILE.isExist(path)) {
                        // 图片文件不存在，从页面和资源表中移除
                        it.remove();
                        if (book.resources != null) {
                            book.resources.remove(info.md5);
                        }

                        continue;
                    }

                    info.bitmap = BitmapFactory.decodeFile(path);
                    if (info.bitmap == null) {
                        // A file that exists but fails to decode is skipped without being removed
                        // from the page.
                        continue;
                    }

                    int rotation =
                            BitmapHelper.getRotation(info.picOri, 0);
                    // The target rectangle read below comes from info's left, top, right and
                    // bottom after this call, in page units, and is then multiplied by scale into
                    // output pixels.
                    NotePage.computePicRect(note.getWidth(),
                            note.getHeight(), info, 0);
                    baseArea.set(info.left * scale, info.top * scale,
                            info.right * scale, info.bottom * scale);
                    // Maps the bitmap onto the target rectangle. When unrotated, the factor is
                    // rectangle height over bitmap height. When turned 90 degrees either way, the
                    // bitmap's height becomes its on-canvas width, so the factor is rectangle
                    // width over bitmap height. For example, a 400 by 300 bitmap turned into a
                    // 150-wide rectangle scales by 150/300 = 0.5.
                    float adjustScale = rotation == 0 ?
                            baseArea.height() / info.bitmap.getHeight() :
                            baseArea.width() / info.bitmap.getHeight();
                    // Rotating about the origin pushes the image off the canvas. Plus 90 maps x
                    // onto the range minus height to 0, so a shift right by the height brings it
                    // back. Minus 90 maps y onto minus width to 0, so a shift down by the width
                    // does the same. Any other rotation resets the matrix, which matters because
                    // it still holds the previous picture's transform.
                    if (rotation == 90) {
                        matrix.setRotate(rotation);
                        matrix.postTranslate(info.bitmap.getHeight(), 0);
                    } else if (rotation == -90) {
                        matrix.setRotate(rotation);
                        matrix.postTranslate(0, info.bitmap.getWidth());
                    } else {
                        matrix.reset();
                    }

                    // Scaling comes after the rotation fix-up, and the final translate is in
                    // output pixels, placing the picture at its rectangle's top-left corner.
                    matrix.postScale(adjustScale, adjustScale);
                    matrix.postTranslate(baseArea.left, baseArea.top);
                    canvas.drawBitmap(info.bitmap, matrix, paint);
                    info.bitmap.recycle();
                    info.bitmap = null;
                }
            }

            // 最上层图片，在所有图片之上进行显示
            NotePage.PicInfo screenPic = note.getOverlayPic();
            // The overlay is decoded only if its file exists. adjustMatrix then places it for the
            // full output size using the shared matrix.
            if (null != screenPic) {
                String path = book.resolvePath(screenPic.resName);
                if (FILE.isExist(path)) {
                    screenPic.bitmap = BitmapHelper.loadBitmap(path);
                }

                if (null != screenPic.bitmap) {
                    if (null == matrix) {
                        matrix = new Matrix();
                    }
                    BitmapHelper.adjustMatrix(screenPic,
                            width, height, 0, matrix);
                    canvas.drawBitmap(screenPic.bitmap, matrix, paint);
                    NoteBitmaps.recycleBitmap(screenPic.bitmap);
                }
            }

            return bitmap;
        } catch (Exception e) {
            LOG.e(e);
        }

        return null;
    }

    /**
     * Replaces the current book with the one read from path, even when the read fails and book
     * becomes null, then classifies the result. For example, metadata version 3 gives
     * STATUS_MULTI_PAGE and version 2 gives STATUS_OK. Synchronized so it cannot interleave with
     * page loading on another thread.
     */
    private synchronized int loadBook(String path) {
        final int ret;
        book = readBook(path);
        if (book == null || book.getMeta() == null) {
            ret = STATUS_EMPTY;
        } else if (book.getMeta().version > 2) {
            ret = STATUS_MULTI_PAGE;
        } else {
            ret = STATUS_OK;
        }

        return ret;
    }

    /**
     * Copies the metadata fields into a NoteSummary and sets pageCount to the number of page
     * names. Metadata with no page names yields null, so a non-null summary always has at least
     * one page.
     */
    public static NoteSummary toSummary(NoteBook2.NoteBookMeta meta) {
        if (null == meta
                || null == meta.pageNames
                || meta.pageNames.size() < 1) {
            return null;
        }

        NoteSummary summary = new NoteSummary();
        summary.title = meta.title;
        summary.bookName = meta.bookName;
        summary.size = meta.size;
        summary.author = meta.author;
        summary.modifiedAt = meta.modifiedAt;
        summary.version = meta.version;
        summary.fixName = meta.fixName;
        summary.pageCount = meta.pageNames.size();

        return summary;
    }

    /**
     * Builds a NoteBook2 from its JSON index file. Returns null for an empty path, an empty file,
     * metadata without page names, or any exception thrown outside the side-file parsing below.
     */
    public static NoteBook2 readBook(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        try {
            NoteBook2 book = new NoteBook2();
            book.dirName = FILE.getDirName(path);

            String page = FILE.read(path);
            if (TextUtils.isEmpty(page)) {
                return null;
            }

            NoteBook2.NoteBookMeta meta = NoteParser.parseMeta(new JSONObject(page));
            if (null == meta || null == meta.pageNames
                    || meta.pageNames.size() < 1) {
                return null;
            }

            meta.fixName = FILE.getNameFix(path);
            book.setMeta(meta);
            // Each of the three side files (resource table, info, content) is optional. If named
            // and present, it is parsed, and a parse error is only logged so the book still loads.
            // If absent, its name is set to null in the metadata so later code sees no file rather
            // than a dangling name.
            if (!TextUtils.isEmpty(meta.pagesFile)
                    && FILE.isExist(book.resolvePath(meta.pagesFile))) {
                String pages = FILE.read(book.resolvePath(meta.pagesFile));
                if (!TextUtils.isEmpty(pages)) {
                    try {
                        book.resources = NoteParser.parseResources(new JSONArray(pages));
                    } catch (JSONException e) {
                        LOG.e(e);
                    }
                }
            } else {
                meta.pagesFile = null;
            }

            if (!TextUtils.isEmpty(meta.infoFile)
                    && FILE.isExist(book.resolvePath(meta.infoFile))) {
                String info = FILE.read(book.resolvePath(meta.infoFile));
                if (!TextUtils.isEmpty(info)) {
                    try {
                        book.info = NoteParser.parseInfo(new JSONObject(info));
                    } catch (JSONException e) {
                        LOG.e(e);
                    }
                }
            } else {
                meta.infoFile = null;
            }

            if (!TextUtils.isEmpty(meta.contentFile)
                    && FILE.isExist(book.resolvePath(meta.contentFile))) {
                // Unlike the other two side files, the content file is passed as a resolved path
                // and read by parseContent itself, and any exception from it is tolerated.
                String content = book.resolvePath(meta.contentFile);
                if (!TextUtils.isEmpty(content)) {
                    try {
                        // 传入文件路径，由解析方法自行读取
                        book.content = NoteParser.parseContent(content);
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
            } else {
                meta.contentFile = null;
            }

            return book;
        } catch (Exception e) {
            LOG.e(e);
        }

        return null;
    }

    /**
     * Static counterpart of renderBitmap that works on any book and takes no engine lock. It draws
     * in the same order but never checks picture or overlay files for existence and never edits
     * the page's picture list or the book's resource table.
     */
    public static Bitmap renderPageFrom(NoteBook2 book, int pageIndex, float scale) {
        if (null == book) {
            return null;
        }

        try {
            String pageName = book.getPageName(pageIndex);
            if (TextUtils.isEmpty(pageName)) {
                return null;
            }

            String page = FILE.read(book.resolvePath(pageName));
            NotePage note = NoteParser.parsePage(new JSONObject(page));
            note.setPageFile(book.getPageData(pageName));

            String resName = book.getResName(pageName);
            Bitmap basic = null;
            if (!TextUtils.isEmpty(resName)) {
                basic = BitmapFactory.decodeFile(book.resolvePath(resName));
            }

            if (null != basic) {
                NotePage.PicInfo pic = new NotePage.PicInfo();
                pic.resName = resName;
                pic.bitmap = basic;
                note.setBasePic(pic);
            }

            int width = (int) (note.getWidth() *
                    scale);
            int height = (int) (note.getHeight() *
                    scale);
            Bitmap bitmap = NoteBitmaps.createBitmap(width, height,
                    Bitmap.Config.RGB_565, false);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                    | Paint.FILTER_BITMAP_FLAG);

            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.TRANSPARENT,
                    PorterDuff.Mode.CLEAR);

            RectF baseArea = null;
            NotePage.PicInfo basePic = note.getBasePic();
            if (null != basePic && basePic.bitmap != null) {
                // 画底图，铺满整个页面；没有底图时用背景色填充
                baseArea = new RectF();
                baseArea.set(0, 0, width, height);
                canvas.drawBitmap(basePic.bitmap, null,
                        baseArea, paint);

                basePic.bitmap.recycle();
                basePic.bitmap = null;
            } else {
                canvas.drawColor(note.getBackgroundColor());
            }

            List<NotePage.PicInfo> pics = note.getPics();
            Matrix matrix = null;
            if (null != pics && pics.size() > 0) {
                // 画页面中的小图
                matrix = new Matrix();
                if (null == baseArea) {
                    baseArea = new RectF();
                }
                for (NotePage.PicInfo info : pics) {
                    // A missing or undecodable file makes decodeFile return null, so that picture
                    // is simply skipped.
                    info.bitmap = BitmapFactory.decodeFile(book.resolvePath(info.resName));
                    if (info.bitmap == null) {
                        continue;
                    }

                    int rotation =
                            BitmapHelper.getRotation(info.picOri, 0);
                    NotePage.computePicRect(note.getWidth(),
                            note.getHeight(), info, 0);
                    baseArea.set(info.left * scale, info.top * scale,
                            info.right * scale, info.bottom * scale);
                    float adjustScale = rotation == 0 ?
                            baseArea.height() / info.bitmap.getHeight() :
                            baseArea.width() / info.bitmap.getHeight();
                    if (rotation == 90) {
                        matrix.setRotate(rotation);
                        matrix.postTranslate(info.bitmap.getHeight(), 0);
                    } else if (rotation == -90) {
                        matrix.setRotate(rotation);
                        matrix.postTranslate(0, info.bitmap.getWidth());
                    } else {
                        matrix.reset();
                    }

                    matrix.postScale(adjustScale, adjustScale);
                    matrix.postTranslate(baseArea.left, baseArea.top);
                    canvas.drawBitmap(info.bitmap, matrix, paint);
                    info.bitmap.recycle();
                    info.bitmap = null;
                }
            }

            // 最上层图片，在所有图片之上进行显示
            NotePage.PicInfo screenPic = note.getOverlayPic();
            if (null != screenPic) {
                screenPic.bitmap = BitmapHelper.loadBitmap(book.resolvePath(screenPic.resName));
                if (null != screenPic.bitmap) {
                    if (null == matrix) {
                        matrix = new Matrix();
                    }
                    BitmapHelper.adjustMatrix(screenPic,
                            width, height, 0, matrix);
                    canvas.drawBitmap(screenPic.bitmap, matrix, paint);
                    NoteBitmaps.recycleBitmap(screenPic.bitmap);
                }
            }

            return bitmap;
        } catch (Exception e) {
            LOG.e(e);
        }

        return null;
    }

    /**
     * Reads only the index file's metadata, without the side files, and turns it into a summary.
     * Any exception while reading or parsing is logged and gives null, as does metadata without
     * page names.
     */
    public static NoteSummary readSummary(String path) {
        if (null == path) {
            return null;
        }

        try {
            String book = FILE.read(path);
            if (TextUtils.isEmpty(book)) {
                return null;
            }

            NoteBook2.NoteBookMeta meta = NoteParser.parseMeta(new JSONObject(book));
            meta.fixName = FILE.getNameFix(path);

            return toSummary(meta);
        } catch (Exception e) {
            LOG.e(e);
        }

        return null;
    }

    /**
     * The callback receives the page list on the engine thread, not on the caller's thread.
     */
    public void requestAllPages(NoteCallback callback) {
        // 加载全部笔记页
        handler.sendMessage(handler.obtainMessage(MSG_LOAD_ALL_PAGES, callback));
    }

    public void requestPage(NotePage page, int sceWidth, NoteCallback callback) {
        requestPageDelayed(page, sceWidth, callback, 0);
    }

    /**
     * The page travels as a Parcelable in the Bundle, sceWidth as the scale divisor, and the
     * callback as msg.obj. The result is delivered on the engine thread no earlier than
     * delayMillis.
     */
    public void requestPageDelayed(NotePage page, int sceWidth, NoteCallback callback,
                                   long delayMillis) {
        // 生成图片
        Message msg = handler.obtainMessage(MSG_RENDER_PAGE, callback);
        Bundle data = new Bundle();
        data.putParcelable(PARAM_NOTE_PAGE, page);
        data.putInt(PARAM_SCALE, sceWidth);
        msg.setData(data);
        handler.sendMessageDelayed(msg, delayMillis);
    }

    public String getBookName() {
        NoteBook2 current = book;
        if (null == current) {
            return null;
        }

        return current.getMeta().bookName;
    }

    public String getBookPath() {
        NoteBook2 current = book;
        if (null == current) {
            return null;
        }

        return current.resolvePath(current.getBookFileName());
    }

    public NoteSummary getSummary() {
        NoteBook2 current = book;
        if (null == current) {
            return null;
        }

        return toSummary(current.getMeta());
    }

    public int getPageCount() {
        NoteBook2 current = book;
        return null == current ? 0 : current.getPageCount();
    }

    public int getPageIndex(String pageName) {
        NoteBook2 current = book;
        return null == current ? -1 : current.getPageIndex(pageName);
    }

    /**
     * The result goes to the engine's callback field set by setCallback; this method takes no
     * callback of its own.
     */
    public void requestLoad(String path) {
        handler.sendMessage(handler.obtainMessage(MSG_LOAD_BOOK, path));
    }

    public void setCallback(NoteCallback callback) {
        this.callback = callback;
    }

    /**
     * Does nothing if a quit is already queued, so repeated calls leave at most one pending
     * MSG_QUIT.
     */
    public void requestQuit() {
        if (null == handler || handler.hasMessages(MSG_QUIT)) {
            return;
        }

        handler.sendEmptyMessage(MSG_QUIT);
    }

    public class NoteEngineHandler extends Handler {

        public NoteEngineHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Holding the engine monitor serialises message work with callers of loadBook and
            // loadPage. Those synchronized methods re-enter the same lock when called from here.
            synchronized (NoteEngine.this) {
                switch (msg.what) {
                    case MSG_RENDER_PAGE: {
                        // 生成笔记图片
                        Bundle data = msg.getData();
                        NoteCallback callback = (NoteCallback) msg.obj;

                        // Starts as the failure code and switches to 1048833 only if a bitmap is
                        // obtained. The page is passed back either way.
                        int code = 1048834;
                        NotePage page = null;
                        if (data != null) {
                            page = data.getParcelable(PARAM_NOTE_PAGE);
                            // sceWidth is a divisor. A missing key defaults to 1, meaning full
                            // size; a value of 2 gives scale 0.5 and a half-size bitmap.
                            int sceWidth = data.getInt(PARAM_SCALE,  1);
                            float scale = 1f / sceWidth;
                            // Page numbers are 1-based, valid from 1 up to getPageCount inclusive.
                            if (null != page && page.mPageNum > 0 && page.mPageNum <= getPageCount()) {
                                // 先检查有没有缓存图片，如果有直接使用，不存在则生成图片
                                Bitmap bitmap = BitmapHelper.getCachedBitmap(book.getDirPath(),
                                        String.valueOf(page.mPageNum));
                                if (bitmap == null) {
                                    bitmap = renderBitmap(page.mPageNum, scale);
                                    if (null != bitmap) {
                                        // 保存图片到缓存
                                        BitmapHelper.saveBitmap(bitmap, BitmapHelper.cachePath
                                                (book.getDirPath(), String.valueOf(page.mPageNum)));
                                    }
                                }
                                if (null != bitmap) {
                                    NotePage.PicInfo info = new NotePage.PicInfo();
                                    info.bitmap = bitmap;
                                    // The image reaches the callback as the page's base picture,
                                    // not as a separate argument.
                                    page.setBasePic(info);
                                    code = 1048833;
                                }
                            }
                        }
                        if (null != callback) {
                            callback.onResult(code, page);
                        }
                    }
                    break;

                    case MSG_LOAD_ALL_PAGES: {
                        // 加载全部笔记页
                        List<NotePage> pages = new ArrayList<>();
                        // Pages are loaded 1-based, and pages that fail to load are left out, so
                        // list positions need not match page numbers.
                        for (int i = 1; i <= getPageCount(); i++) {
                            NotePage page = loadPage(i);
                            if (null != page) {
                                pages.add(page);
                            }
                        }

                        NoteCallback callback = (NoteCallback) msg.obj;
                        if (null != callback) {
                            callback.onResult(1048832, pages);
                        }
                    }
                    break;

                    case MSG_QUIT: {
                        // Clears cached bitmaps, drops pending messages, detaches the callback,
                        // then stops the looper, which ends the thread. After that, the handler
                        // can no longer deliver messages. quitSafely, on API 18 and later, lets
                        // messages already due finish; quit discards them.
                        NoteBitmaps.clearCache();
                        removeCallbacksAndMessages(null);
                        callback = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            getLooper().quitSafely();
                        } else {
                            getLooper().quit();
                        }
                    }
                    break;

                    case MSG_LOAD_BOOK: {
                        // Any status other than STATUS_OK, including STATUS_MULTI_PAGE, reports
                        // 1048580. The status itself is passed as the payload.
                        int code = loadBook((String) msg.obj);
                        if (callback != null) {
                            callback.onResult(code == NoteEngine.STATUS_OK
                                    ? 1048579 : 1048580, code);
                        }
                    }
                    break;
                }
            }
        }
    }
}
