/*
 * Keeps one comic's reading state: its BookItem loaded through CartoonUtil, the paint list from
 * download results, the read position, and the update-notice and gift-box flags. open() reads the
 * saved position and calls startDownload, which starts a ChapterDownloadTask whose listener feeds
 * applyPaints, then asks the server for the notice state and gift box. While reading,
 * cachePageWindow preloads upcoming pages through loadPaint and loadPage. close() releases the
 * downloader, the page loader and the shared caches, including the static CartCoreCache of open
 * cartcore objects, capped at maxCache entries.
 */
package cartoon;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.runtime.cartcore;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.readtime.PrefHelper;

import app.cartoon.download.CartoonHeadManager;
import app.cartoon.download.PaintHeadCache;
import app.cartoon.download.CartoonChapterManager;

import readlog.CartoonLogManager;

import epub.chapter.BookDeleter;

import common.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 漫画书籍，管理章节数据、阅读位置与缓存
 */
public class CartoonBook implements CartoonReader {

    /**
     * Upper bound on open cartcore entries kept by CartCoreCache; putCart trims the map down to
     * this size.
     */
    public static final int maxCache = 2;

    /**
     * Chapter and page last passed to setReadPosition or read in open(); -1 each when the book has
     * no saved position.
     */
    public int chapterIndex;
    public Set<String> cachedKeys;
    public List<CartoonPaint> paints;
    public boolean updateNotify;
    public int pageIndex;
    public boolean giftBoxOpen = false;
    /**
     * 漫画章节下载监听器
     */
    public PaintDownloadListener downloadListener = new PaintDownloadListener() {
        @Override
        public void onDownloadResult(
                int type,
                ParserPaints pParserPaints,
                String xStatisticsInfo
        ) {
            switch (type) {
                case 2:
                    applyPaints(pParserPaints);
                    APP.sendMessage(910009, pParserPaints);
                    return;
                case 3:
                case 4:
                    applyPaints(pParserPaints);
                    APP.sendMessage(910008, pParserPaints);
                    return;
            }
        }
    };
    public ArrayList<String> cachedPaintPaths;
    public String bookId;
    public CartoonDownloadModel paintDownloader;
    public CartoonPageLoader paintLoader;
    public BookItem bookItem;

    /**
     * The BookItem comes from CartoonUtil.loadBookItem with the given chapter and page; paints
     * stays null until a download result arrives.
     */
    public CartoonBook(String pBookId, int pChapterId, int pPageIndex) {
        this.cachedPaintPaths = new ArrayList<>();
        this.bookId = pBookId;
        this.paintDownloader = new CartoonDownloadModel();
        this.paintLoader = new CartoonPageLoader();
        this.bookItem = CartoonUtil.loadBookItem(this.bookId, pChapterId, pPageIndex);
    }

    /**
     * A null result leaves state unchanged. Name and author are overwritten only by non-empty
     * values, while the over-status is always reset: 1 only for exactly "Y", 0 otherwise,
     * including null. The item is saved even when the paint list is null.
     */
    private void applyPaints(ParserPaints pParserPaints) {
        if (pParserPaints == null) {
            return;
        }
        this.paints = pParserPaints.getPaints();

        if (!StringUtil.isEmpty(pParserPaints.mCartoonName)) {
            this.bookItem.mName = pParserPaints.mCartoonName;
        }
        if (!StringUtil.isEmpty(pParserPaints.mCartoonAuthor)) {
            this.bookItem.mAuthor = pParserPaints.mCartoonAuthor;
        }
        this.bookItem.mBookOverStatus = pParserPaints.mCartoonStatus != null && pParserPaints.mCartoonStatus.equals("Y") ? 1 : 0;

        if (this.paints != null) {
            this.bookItem.mChapterCount = this.paints.size();
        }

        CartoonUtil.saveBookItem(this.bookItem);
    }

    private boolean isChapterDownloaded(String pPath, int pChapter) {
        // A file that exists while its chapter is still in ignoredIds counts as not
        // downloaded.
        boolean loading = CartoonHeadManager.getInstance().ignoredIds.contains(pChapter);
        return FILE.isExist(pPath) && !loading;
    }

    public BookItem getBookItem() {
        return this.bookItem;
    }

    public String getBookId() {
        return this.bookId;
    }

    public int getBookSrc() {
        return this.bookItem == null ? -1 : this.bookItem.mBookSrc;
    }

    /**
     * Takes the larger of the loaded paint count and the count stored under "bookKey" plus the
     * book id, so a stored 40 still counts before any paints load (paints null gives max(0, 40) =
     * 40).
     */
    public int getChapterCount() {
        int vChapterCount = this.paints == null ? 0 : this.paints.size();
        int vCachedChapterCount = PrefHelper.getInstance().getInt("bookKey" + bookId, 0);
        return Math.max(vChapterCount, vCachedChapterCount);
    }

    public long getBookRowId() {
        return this.bookItem == null ? -1 : this.bookItem.mID;
    }


    /**
     * Does nothing offline (network type -1). Only event 5 is parsed, and giftBoxOpen is only ever
     * set to true here, when body.giftBox.lineSwitch is 1; it is never reset to false.
     */
    public void fetchChapGift() {
        if (Device.getNetworkType() == -1)
            return;

        String tURL = URL.URL_CHAP_GIFT + "&bookId=" + bookId;

        PluginRely.IPluginHttpListener vGetUpdateNoticeListener = new PluginRely.IPluginHttpListener() {

            @Override
            public <T> void onHttpEvent(int pHttpEventId,
                                        Object pMessage, Object... pParams) {

                String vResult = String.valueOf(pMessage);

                if (pHttpEventId == 5 && vResult != null) {
                    try {
                        JSONObject object = new JSONObject(vResult);
                        int code = object.optInt("code");
                        if (code == 0) {
                            JSONObject dataObj = object.optJSONObject("body");
                            if (dataObj != null) {
                                JSONObject giftObj = dataObj.optJSONObject("giftBox");
                                if (giftObj != null) {
                                    giftObj.optInt("giftSwitch");
                                    int lineSwitch = giftObj.optInt("lineSwitch");
                                    if (lineSwitch == 1) {
                                        giftBoxOpen = true;
                                        return;
                                    }
                                }

                            }
                        }

                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
            }
        };

        PluginRely.getUrlString(false, PluginRely
                        .appendURLParam(tURL), vGetUpdateNoticeListener,
                null);
    }


    public int getReadPageIndex() {
        String readPosition = getReadPosition();
        return getPageIndexOf(readPosition);
    }

    public String getPaintName(int pPageIndex) {
        CartoonPaint vPaint = getPaint(pPageIndex);
        return vPaint == null ? "" : vPaint.mPaintName;
    }

    public CartoonPaint getPaint(int pPageIndex) {
        int vPaintCount = this.paints == null ? 0 : this.paints.size();
        if (pPageIndex >= 0 && pPageIndex < vPaintCount) {
            return paints.get(pPageIndex);
        }
        return null;
    }

    /**
     * Position strings are parsed by CartoonUtil.parsePosition; index 1 of the result is the page
     * and index 0 the chapter, and an empty position yields -1.
     */
    public int getPageIndexOf(String pPosition) {
        if (StringUtil.isEmpty(pPosition))
            return -1;
        int[] vIndexes = CartoonUtil.parsePosition(pPosition);
        return vIndexes[1];
    }

    public int getReadChapterIndex() {
        String readPosition = getReadPosition();
        return getChapterIndexOf(readPosition);
    }

    public int getChapterIndexOf(String pPosition) {
        if (StringUtil.isEmpty(pPosition))
            return -1;
        int[] vIndexes = CartoonUtil.parsePosition(pPosition);
        return vIndexes[0];
    }

    public String getReadPosition() {
        return this.bookItem == null ? "" : bookItem.mReadPosition;
    }

    public boolean isGiftBoxOpen() {
        return giftBoxOpen;
    }

    public boolean isUpdateNotify() {
        return updateNotify;
    }

    /**
     * An empty position counts as ahead. Otherwise chapters are compared first and pages only
     * break a tie: (3,5) against a read position of (3,2) is ahead, while (2,9) against (3,0) is
     * not.
     */
    public boolean isAheadOfReadPosition(String pPosition) {
        if (StringUtil.isEmpty(pPosition)) {
            return true;
        }
        int[] tPosition = CartoonUtil.parsePosition(pPosition);
        int[] tReadPosition = CartoonUtil.parsePosition(getReadPosition());
        return tPosition[0] > tReadPosition[0] || tPosition[0] == tReadPosition[0]
                && tPosition[1] > tReadPosition[1];


    }

    public boolean isBookOver() {
        return bookItem != null && bookItem.mBookOverStatus == 1;
    }


    /**
     * bookItem must be non-null here, since its new-chapter count decides the third task flag
     * (true when it is above 0). The chapter task, the notice-state request and the gift-box
     * request all start without waiting for each other.
     */
    public void startDownload() {
        ChapterDownloadTask.ChapterTaskParams params = new ChapterDownloadTask.ChapterTaskParams(true, true, bookItem.mNewChapCount > 0,
                bookId);
        ChapterDownloadTask vTask = new ChapterDownloadTask(params);
        vTask.setListener(downloadListener);
        vTask.start();
        fetchUpdateNotifyState();
        fetchChapGift();
    }

    /**
     * Updates the in-memory indexes and persists the position on the BookItem through CartoonUtil.
     */
    public void setReadPosition(int pChapterIndex, int pPageIndex) {
        chapterIndex = pChapterIndex;
        pageIndex = pPageIndex;
        CartoonUtil.saveReadPosition(bookItem, pChapterIndex, pPageIndex);
    }

    /**
     * Offline, the state comes from the local "serialNotify" list; online, the server's body.state
     * replaces updateNotify without writing it back to that list.
     */
    private void fetchUpdateNotifyState() {
        if (StringUtil.isEmpty(bookId)) {
            return;
        }
        if (Device.getNetworkType() == -1) {
            loadUpdateNotifyState();
            return;
        }

        String vUrl = URL.URL_GET_UPDATE_NOTIFY + "&bookId=" + bookId;

        PluginRely.IPluginHttpListener vGetUpdateNoticeListener = new PluginRely.IPluginHttpListener() {

            @Override
            public <T> void onHttpEvent(int pHttpEventId,
                                        Object pMessage, Object... pParams) {

                String vResult = String.valueOf(pMessage);
                if (pHttpEventId == 5 && vResult != null) {
                    try {
                        JSONObject json = new JSONObject(vResult);
                        int retCode = json.optInt("code");
                        if (retCode == 0) {
                            JSONObject retObject = json.optJSONObject("body");
                            if (retObject != null) {
                                updateNotify = retObject.optBoolean("state");
                            }
                        }
                    } catch (JSONException e) {
                        LOG.e(e);
                    }
                }
            }
        };

        PluginRely.getUrlString(false, PluginRely
                        .appendURLParam(vUrl), vGetUpdateNoticeListener,
                null);
    }

    /**
     * Asks the server to set the opposite of the current flag (set=1 when updateNotify is false).
     * Event 0 shows the no-network toast. On event 5 with code 0, the server's state is adopted,
     * stored locally and logged as a click event; other codes or unparsable JSON show the failure
     * toast. Toasts are posted through the application handler.
     */
    public void toggleUpdateNotify() {

        if (StringUtil.isEmpty(bookId)) {
            return;
        }

        String vUrl = URL.URL_CHANGE_UPDATE_NOTIFY + "&bookId=" + bookId + "&set=" +
                (!isUpdateNotify() ? 1 : 0);

        PluginRely.IPluginHttpListener vGetUpdateNoticeListener = new PluginRely.IPluginHttpListener() {

            @Override
            public <T> void onHttpEvent(int pHttpEventId,
                                        Object pMessage, Object... pParams) {

                String vResult = String.valueOf(pMessage);

                switch (pHttpEventId) {
                    case 0:
                        IreaderApplication.getInstance().getHandler()
                                .post(new Runnable() {
                                    public void run() {
                                        APP.showToast(R.string.open_book_drm_no_net);
                                    }
                                });
                        break;
                    case 5:
                        if (vResult != null) {
                            try {
                                JSONObject json = new JSONObject(vResult);
                                int retCode = json.optInt("code");
                                if (retCode == 0) {
                                    JSONObject retObject = json.optJSONObject("body");
                                    if (retObject != null) {
                                        updateNotify = retObject.optBoolean("state");

                                        // Keeps the local tag list in step so
                                        // loadUpdateNotifyState gives the same answer offline.
                                        saveSerialNotify(getBookId(), updateNotify);

                                        sendUpdateNoticeEvent(getBookId(), getBookItem().mName, updateNotify);
                                    }
                                    IreaderApplication.getInstance()
                                            .getHandler().post(new Runnable() {
                                        public void run() {
                                            APP.showToast(updateNotify ? R.string
                                                    .toast_update_notify_on : R.string
                                                    .toast_update_notify_off);
                                        }
                                    });

                                } else {
                                    IreaderApplication.getInstance()
                                            .getHandler().post(new Runnable() {
                                        public void run() {
                                            APP.showToast(R.string.toast_update_notify_failed);
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                LOG.e(e);

                                IreaderApplication.getInstance()
                                        .getHandler().post(new Runnable() {
                                    public void run() {
                                        APP.showToast(R.string.toast_update_notify_failed);
                                    }
                                });
                            }

                        }
                        break;
                }
            }
        };

        PluginRely.getUrlString(false, PluginRely
                        .appendURLParam(vUrl), vGetUpdateNoticeListener,
                null);
    }

    /**
     * Stores one tag per book and user, the hash code of book id plus user name, in a
     * comma-separated preference with the newest first. Without a user name nothing is written.
     * Turning notice off only removes the tag.
     */
    public static void saveSerialNotify(String pBookId, boolean notify) {
        String tmp = SPHelperTemp.getInstance().getString("serialNotify", "");
        String username = Account.getInstance().getUserName();
        if(StringUtil.isEmpty(username)){
            return;
        }
        int curTag = (pBookId + username).hashCode();
        List<String> tmpList = new ArrayList<String>();
        if(!StringUtil.isEmpty(tmp)&&!StringUtil.isEmpty(tmp.trim()))
        {
            tmpList.addAll(Arrays.asList(tmp.split(",")));
        }
        // True when the tag was not already in the list, so the size cap is applied only for a new
        // tag.
        boolean exist = !tmpList.remove(String.valueOf(curTag));
        if(notify){
            if(exist){
                int max = 20;
                // With 20 stored tags and a new one, index 19 is dropped and the new tag is
                // inserted at the front, leaving 20 again.
                if(tmpList.size() >= max){
                    tmpList.remove(max-1);
                }
            }
            tmpList.add(0, String.valueOf(curTag));
        }
        StringBuilder builder = new StringBuilder();
        for(int i=0; i < tmpList.size();i++){
            if(i!=0){
                builder.append(",");
            }
            builder.append(tmpList.get(i));
        }
        SPHelperTemp.getInstance().setString("serialNotify",
                builder.toString());
    }


    /**
     * Reports the toggle as a click event on the reading page, keyed by book id, with ext type
     * "open" or "close".
     */
    public static void sendUpdateNoticeEvent(String pBookId, String bookName, boolean notify){
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_name = bookName;
        data.page_key = pBookId;
        data.cli_res_type="update_notice";
        ArrayMap<String, String> map = new ArrayMap<String, String>();
        map.put("type", notify ? "open" : "close");
        data.ext = map;
        Util.clickEvent(data);
    }

    /**
     * Mirrors saveSerialNotify's tag format. An empty preference clears the flag, but a missing
     * user name returns early and leaves updateNotify as it was.
     */
    public void loadUpdateNotifyState() {
        String tmp = SPHelperTemp.getInstance().getString("serialNotify", "");
        if (StringUtil.isEmpty(tmp)) {
            updateNotify = false;
            return;
        }
        String[] tags = tmp.split(",");
        if (tags.length == 0) {
            updateNotify = false;
            return;
        }
        String username = Account.getInstance().getUserName();
        if (StringUtil.isEmpty(username)) {
            return;
        }
        int curTag = (bookId + username).hashCode();
        for (String tag : tags) {
            if (tag.equals(String.valueOf(curTag))) {
                updateNotify = true;
                return;
            }
        }
        updateNotify = false;
    }


    /*
     * 预加载阅读点之后的5页漫画，本章不足时从下一章补齐
     */
    public void cachePageWindow(CartoonPaintHead pHead, String pBookId, int pChapterIndex, int
            pPageIndex) {
        LOG.I("LOG", "PostionCache:" + pChapterIndex + "  " + pPageIndex);
        if (pHead == null) {
            return;
        }

        // The window is the five pages after pPageIndex (end exclusive at pPageIndex + 6). With
        // pPageIndex 3 and a 6-page chapter, pages 4 and 5 come from this chapter and
        // nextPageCount = 9 - 6 = 3 pages come from the next one.
        int vPageStart = pPageIndex + 1;
        int vPageEnd = pPageIndex + 5 + 1;
        int pageSize = pHead.getPageSize();
        int startChapter = pChapterIndex;//当前章节
        int nextChapter = startChapter + 1;//下一章节号

        ArrayList<String> tmpCacheList = new ArrayList<>();

        int oldPageEnd = vPageEnd;
        while (vPageStart < oldPageEnd) {
            if (vPageStart >= pageSize) {
                break;
            }
            CartoonPaintHead.CartoonPaintPage page = pHead.getPage(vPageStart);

            String cacheName = CartoonUtil.buildPageKey(pBookId, startChapter, page.pageIndex);

            tmpCacheList.add(cacheName);
            // Only keys not already in the previous window start a load, so repeated calls for
            // nearby positions do not queue the same page twice.
            if (!cachedPaintPaths.contains(cacheName)) {
                cachedPaintPaths.add(cacheName);
                loadPaint(page, 10);
            }
            vPageStart++;
        }

        int nextPageCount = vPageEnd - vPageStart;
        if (nextPageCount > 0) {
            String nextPath = PATH.getPaintPath(pBookId, String.valueOf(nextChapter));
            // Pages of the next chapter are numbered from 1 here, not taken from a head's
            // pageIndex.
            int nextPageIndex = 1;
            while (nextPageIndex <= nextPageCount) {
                String cacheName = CartoonUtil.buildPageKey(pBookId, nextChapter, nextPageIndex);
                tmpCacheList.add(cacheName);
                if (!cachedPaintPaths.contains(cacheName)) {
                    cachedPaintPaths.add(cacheName);
                    CartoonPaintHead tmpHead = CartoonHeadManager.getInstance().getHead(PATH
                            .getCartoonPaintHeadPath(pBookId, String.valueOf(nextChapter)));
                    // With no head for the next chapter, a permitted retry requests that chapter
                    // through loadPage and stops the loop; when retry is refused, the loop moves
                    // on to the next index.
                    if (tmpHead == null) {
                        if (CartoonHeadManager.getInstance().canRetry(pBookId, nextChapter)) {
                            loadPage(nextPath, nextChapter, nextPageIndex, 10);
                            LOG.I("LOG", "PostionCache nextPaint:" + nextChapter + "  PageIndex:" +
                                    nextPageIndex);
                            break;
                        }
                    } else {
                        CartoonPaintHead.CartoonPaintPage page = tmpHead.getPage(nextPageIndex);
                        if (page == null || page.content == null) {
                            // Returning here skips the replacement below, so cachedPaintPaths
                            // keeps any keys already added in this call.
                            return;
                        }
                        loadPaint(page, 10);
                    }
                }
                nextPageIndex++;
            }

        }
        // Replacing the list with this call's keys forgets pages outside the window, so they are
        // loaded again if the reader comes back to them.
        cachedPaintPaths = tmpCacheList;
    }

    public void stopLoading() {
        if (this.paintLoader != null) {
            this.paintLoader.clearAll();
        }
    }

    /**
     * Chapters below 1 post 910020, and chapters past a known chapter count post 910019, both
     * carrying the book-over flag, and only when CartoonUtil.shouldNotify accepts the task option.
     * A count of 0 is treated as unknown and sets no upper bound.
     */
    public void loadPage(String pPaintPath, int pChapter, int pPageIndex, int pTaskOption) {

        if (pChapter < 1) {// 上一章
            if (CartoonUtil.shouldNotify(pTaskOption)) {
                APP.sendMessage(910020, Boolean.valueOf(isBookOver()));
            }
            return;
        }

        int chapterCount = getChapterCount();
        if (chapterCount != 0 && pChapter > chapterCount) {
            if (CartoonUtil.shouldNotify(pTaskOption)) {
                APP.sendMessage(910019, Boolean.valueOf(isBookOver()));
            }
            return;
        }
        paintDownloader.requestDownload(pPaintPath, PATH.getCartoonPaintHeadPath(bookId, String
                .valueOf(pChapter)), bookId, pChapter, pPageIndex, pTaskOption);

    }

    /**
     * Does nothing when there is no loader or the page has no content.
     */
    public void loadPaint(CartoonPaintHead.CartoonPaintPage pPage, int pTaskOption) {
        if (this.paintLoader != null) {
            if (pPage == null || pPage.content == null) {
                return;
            }
            this.paintLoader.createTask(pPage, bookId, pTaskOption);
        }
    }

    /**
     * Offline, it returns without calling the callback. On event 5, code 0 calls onSuccess, 50000
     * calls onInsufficientFunds, and any other code calls onFailure and shows the server's msg;
     * unparsable JSON also calls onFailure. Other event ids never reach the callback.
     */
    public void requestOrder(String pOrderUrl, OrderCallback pCallback) {

        if (Device.getNetworkType() == -1) {
            return;
        }

        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int pHttpEventId,
                                        Object pMessage, Object... pParams) {

                String vResult = String.valueOf(pMessage);

                LOG.D("cartoon_order", "response=\n " + vResult);

                if (pHttpEventId == 5) {
                    try {
                        JSONObject json = new JSONObject(vResult);
                        int code = json.optInt("code");
                        String msg = json.optString("msg");
                        if (code == 0) {
                            if (pCallback != null) {
                                pCallback.onSuccess();
                            }
                        } else if (code == 50000) {
                            if (pCallback != null) {
                                pCallback.onInsufficientFunds();
                            }
                        } else {
                            if (pCallback != null) {
                                pCallback.onFailure();
                            }
                            PluginRely.showToast(msg);
                        }
                    } catch (Exception e) {
                        LOG.e(e);
                        if(pCallback != null){
                            pCallback.onFailure();
                        }

                    }
                }

            }
        };

        LOG.D("cartoon_order", "orderUrl= " + pOrderUrl);
        PluginRely.getUrlString(false, PluginRely.appendURLParam(pOrderUrl), listener, null);
    }

    /**
     * The bookmark uses the BookItem's stored read position, not the chapterIndex and pageIndex
     * fields; a return of -1 from the insert means failure.
     */
    public boolean addBookmark(String pSummary) {
        BookMark bookMark = new BookMark();
        bookMark.mPositon = bookItem.mReadPosition;
        bookMark.mBookID = bookItem.mID;
        bookMark.mSummary = pSummary;
        bookMark.mDate = System.currentTimeMillis();
        return DBAdapter.getInstance().insertBookMark(bookMark) != -1;
    }

    /**
     * Clears the new-chapter count and saves it. The chapter event (type 28) is logged only when
     * the head for the read chapter is cached and has a non-empty chapter name.
     */
    public void markChapterRead() {
        this.bookItem.mNewChapCount = 0;
        CartoonUtil.saveBookItem(this.bookItem);

        int[] indexes = CartoonUtil.parsePosition(this.bookItem.mReadPosition);

        CartoonPaintHead paintHead = CartoonHeadManager.getInstance().getHead(PATH
                .getCartoonPaintHeadPath(this.bookId, String.valueOf(indexes[0])));
        if (paintHead != null && !TextUtils.isEmpty(paintHead.mChapName)) {
            String chapterId = paintHead.mChapName;
            CartoonLogManager.getInstance().logChapterEvent(this.bookItem, indexes[0], 28, chapterId);
        }
    }


    /**
     * Deletes by book row id and the current stored read position, matching what addBookmark
     * wrote.
     */
    public boolean removeBookmark() {
        return DBAdapter.getInstance().deleteBookMark(bookItem.mID,
                bookItem.mReadPosition);
    }

    public boolean isBookmarked() {
        BookMark bookMark = new BookMark();
        bookMark.mPositon = bookItem.mReadPosition;
        bookMark.mBookID = bookItem.mID;
        return DBAdapter.getInstance().queryByUniQuecheckBookMarkExsit(
                bookMark.mBookID, bookMark.mPositon);
    }

    /**
     * bookId must be numeric; Integer.parseInt throws NumberFormatException otherwise, before any
     * files are removed.
     */
    public void deleteBook() {
        DBAdapter dba = DBAdapter.getInstance();
        dba.deleteBookByBookId(Integer.parseInt(bookId));
        BookDeleter.deleteBookFiles(bookItem);
    }

    /**
     * Cancels downloads and releases the loader first, then clears the chapter data, saves the
     * head cache for this book, and finally clears the head manager and closes every cached
     * cartcore.
     */
    public void releaseResources() {
        if (paintDownloader != null) {
            paintDownloader.cancelAll();
        }
        if (this.paintLoader != null) {
            this.paintLoader.release();
        }
        CartoonChapterManager.getInstance().clearChapters(String.valueOf(this.bookId));
        PaintHeadCache.getInstance().save(this.bookId);

        CartoonChapterManager.getInstance().removeBook(this.bookId);
        CartoonHeadManager.getInstance().clearAll();
        CartCoreCache.closeAll();
    }

    /**
     * 漫画结账回调
     */
    public interface OrderCallback {
        void onSuccess();
        void onInsufficientFunds();
        void onFailure();
    }

    /**
     * The map is built with access order, so every get or put moves an entry to the end, and the
     * first entry is the least recently used.
     */
    public static class CartCoreCache {

        public static Map<String, cartcore> cartCache = new LinkedHashMap<String, cartcore>(0, 1f, true);

        public static void closeAll() {
            synchronized (cartCache) {
                for (cartcore core : cartCache.values()) {
                    if (core != null) {
                        core.closeCart();
                    }
                }
                cartCache.clear();
            }
        }

        public static final String buildCartKey(String bookId, int chapterId, boolean
                downloadPaint) {
            return CartoonUtil.buildCartKey(bookId, chapterId, downloadPaint);
        }

        /**
         * An empty or null key returns null without touching the map.
         */
        public static final cartcore getCart(String key) {
            if (TextUtils.isEmpty(key)) {
                return null;
            }
            synchronized (cartCache) {
                return cartCache.get(key);
            }
        }

        /**
         * Null cores are never stored; after each insert the map is trimmed to maxCache, closing
         * the evicted cores.
         */
        public static final void putCart(String key, cartcore core) {
            synchronized (cartCache) {
                if (core != null) {
                    cartCache.put(key, core);
                    trimCache(cartCache, maxCache);
                }
            }
        }

        /**
         * A null map or a negative size leaves the cache unchanged.
         */
        public static void trimCache(Map<String, cartcore> cache, int maxSize) {
            if ((cache == null) || (maxSize < 0)) {
                return;
            }
            while (true) {
                synchronized (cartCache) {
                    if (cache.size() > maxSize) {
                        // The first entry is the least recently used, so eviction removes the
                        // oldest cores until size drops to maxSize. With maxSize 2 and 3 entries,
                        // one is removed. Evicted cores are closed as they are dropped from the
                        // map.
                        Map.Entry<String, cartcore> entry = cache.entrySet().iterator().next();
                        if (entry != null) {
                            cartcore evicted = cache.remove(entry.getKey());
                            if (evicted != null) {
                                evicted.closeCart();
                            }
                            continue;
                        }
                    }
                    break;
                }
            }
        }
    }

    /* What the reader (ActivityCartoon) asks of the book (map G (d)), written here, minimal. */

    /** When the book was opened (ms), for its read time. */
    public long openTime;

    /** The mobile-data answer: allowed lets the page loader go on, else it pauses. */
    public final NetConfig netConfig = new NetConfig();

    public class NetConfig {
        public void setNetAllowed(boolean allowed) {
            paintLoader.setPaused(allowed);
        }
    }

    /** Opens the book at its read position and fetches its chapter list, update notice and gift box. */
    public void open() {
        // openTime set here is what getReadTime measures from; before open() it stays 0.
        openTime = System.currentTimeMillis();
        chapterIndex = getReadChapterIndex();
        pageIndex = getReadPageIndex();
        startDownload();
    }

    public void close() {
        releaseResources();
    }

    /** Keeps the read position and when the book was read. */
    public void saveProgress() {
        if (bookItem == null) {
            return;
        }
        // The position saved is re-parsed from the stored read position, not taken from the
        // chapterIndex and pageIndex fields.
        bookItem.mReadTime = System.currentTimeMillis();
        CartoonUtil.saveReadPosition(bookItem, getReadChapterIndex(), getReadPageIndex());
    }

    /** How long the book has been open (ms). */
    public long getReadTime() {
        // Returns 0 until open() has run.
        return openTime == 0 ? 0 : System.currentTimeMillis() - openTime;
    }

    /** Fetches the chapter list again (after the settings changed). */
    public void refresh() {
        startDownload();
    }

    /** Puts the comic on the shelf (a row of its own) if it has none. */
    public void addToBookshelf() {
        // Inserts only when the item has no row id yet (0 or below), and stores the returned id as
        // mID, which isAddedToShelf then checks.
        if (bookItem != null && bookItem.mID <= 0) {
            bookItem.mReadTime = System.currentTimeMillis();
            bookItem.mID = DBAdapter.getInstance().insertBook(bookItem);
        }
    }

    public boolean isAddedToShelf() {
        return bookItem != null && bookItem.mID > 0;
    }

    /** The read page has a bookmark. */
    public boolean isMarkOpened() {
        return isBookmarked();
    }
}
