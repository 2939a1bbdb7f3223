/*
 * Downloads a serialized book in chapter packs. onStart asks the server for the pack that begins
 * at mCurrIndex, parses the JSON reply and passes the chapter list to downloadChapters.
 * downloadChapters either fetches the first chapter on its own, or queues every chapter download
 * plus grouped id requests in a sequential ChapTaskQueue. When that queue finishes, mCurrIndex
 * moves past the last chapter and onStart runs again, until the server flags the pack as the end
 * or endIndex is passed. In the FREE and SYNC_PART modes, downloadBook first records the book in
 * the database and on the shelf; the fields mCurrIndex, mCancelled, mSkiped and mLastChapId carry
 * state across these callbacks and restarts.
 */
package app.download.epub;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubDownload;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackDownloadInfo;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackDownloadInfo.ChapDownloadInfo;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

import app.core.StringRes;

import app.shelf.BookShelfManager;

import app.serialized.BookCoverHelper;

import app.bookstatus.ShelfBookStatus;

import app.task.ChapTask;
import app.task.ChapTaskQueue;
import app.task.DownloadListener;

import app.util.StringUtil;

/**
 * The task key combines book id and mode, so book 1001 in MODE_BATCH gives
 * "ChapPackDownloadTask_1001_3".
 */
public final class ChapPackDownloadTask extends DownloadTask {

    //请求付费模式
    public static final int MODE_PAID = 1;
    //请求预览模式
    public static final int MODE_PREVIEW = 2;
    //下载整本
    public static final int MODE_BATCH = 3;
    //免费模式
    public static final int MODE_FREE = 4;
    //同步整本
    public static final int MODE_SYNC_ALL = 6;
    //同步部分
    public static final int MODE_SYNC_PART = 5;

    /**
     * Read in downloadBook for isCloudSync, notToast, relBookId and cover paths, and handed to
     * every ChapDownloadTask.
     */
    public final BookCatalog mCatalog;
    /**
     * The constructor rewrites its downloadURL, startIndex and endIndex in place, so the caller's
     * object is changed too.
     */
    public final ChapPackFeeInfo mChapPackInfo;
    /**
     * One of the MODE_ constants; it decides whether the first chapter is fetched alone, whether
     * Progress is created, and whether the task runs as a cloud sync.
     */
    public final int mTaskType;
    /**
     * The pack-info request in flight; it is cancelled before a new one starts and on pause or
     * destroy.
     */
    public ChapPackInfoRequest mChatPackInfoRequest;

    /**
     * Set from the server's "end" flag, so true means the current pack is the last one and the
     * queue's onFinish calls finish instead of onStart.
     */
    public boolean mCancelled = false;
    public ProgressListener mListener;
    public Progress mProgress;
    /**
     * Chapter id of the last entry in the current pack; the next round starts at this value plus
     * one.
     */
    public int mLastChapId;
    /**
     * Next chapter id to ask for; onStart sends it as startChapID.
     */
    public int mCurrIndex;
    public ChapTaskQueue mChapTaskQueue;
    /**
     * Set after the single first-chapter download reports, whatever its result, so later rounds
     * skip that path and onStart no longer calls downloadBook.
     */
    public boolean mSkiped = false;
    /**
     * Recomputed from mTaskType on every onStart.
     */
    public boolean mIsCloudSync = false;
    public static final String TAG_PREFIX = "ChapPackDownloadTask_";

    /**
     * chapterIndex holds the id after the last finished chapter; startIndex and endIndex are
     * copied from the fee info. Created only in the PAID and PREVIEW modes.
     */
    public static class Progress {
        public int chapterIndex;
        public int startIndex;
        public int endIndex;
    }

    /**
     * complete is true when the pack just finished was the last one.
     */
    public interface ProgressListener {
        void onEventProgress(Progress progress, boolean complete);
    }

    /**
     * A null info is rejected up front because every later step reads it.
     */
    public ChapPackDownloadTask(BookCatalog catalog, ChapPackFeeInfo info, int taskType) {
        if (info == null) {
            throw new IllegalArgumentException("chapPackInfo can not be null");
        }

        mCatalog = catalog;
        mTaskType = taskType;
        mChapPackInfo = info;

        // A non-positive endIndex becomes -1, which the queue's onFinish reads as "no upper
        // bound".
        if (mChapPackInfo.endIndex <= 0) {
            mChapPackInfo.endIndex = -1;
        }

        // startChapID is removed from the stored URL because onStart appends its own from
        // mCurrIndex. For example, ".../pack?bookId=7&startChapID=12&endChapID=40" becomes
        // ".../pack?bookId=7&endChapID=40", with startIndex 12 and endIndex 40.
        try {
            Uri uri = Uri.parse(mChapPackInfo.downloadURL);
            String startChapID = uri.getQueryParameter("startChapID");
            String endChapID = uri.getQueryParameter("endChapID");
            if (!StringUtil.isEmpty(startChapID)) {
                int id = Integer.parseInt(startChapID);
                if (id >= 1) {
                    String parameTemp = null;
                    // Removal needs the exact text of the parsed number, so "&startChapID=012"
                    // parses to 12 but is not found as "&startChapID=12"; the URL and startIndex
                    // then stay unchanged.
                    if (mChapPackInfo.downloadURL.contains("&startChapID=")) {
                        parameTemp = "&startChapID=" + id;
                    } else if (mChapPackInfo.downloadURL.contains("?startChapID=")) {
                        parameTemp = "?startChapID=" + id;
                    }
                    if (!StringUtil.isEmpty(parameTemp)) {
                        mChapPackInfo.downloadURL = mChapPackInfo.downloadURL.replace(parameTemp, "");
                        mChapPackInfo.startIndex = id;
                    }
                }
            }

            if (!StringUtil.isEmpty(endChapID)) {
                int id = Integer.parseInt(endChapID);
                // Only ids of 1 or more override endIndex; otherwise the value from info, or -1,
                // is kept.
                if (id >= 1) {
                    mChapPackInfo.endIndex = id;
                }
            }
        } catch (Exception e) {
            // A parse failure is reported and logged, and construction goes on with whatever was
            // set before it.
            CrashHandler.throwCustomCrash(e);
            LOG.e(e);
        }

        // The first request starts at startIndex, or at the id taken from the URL.
        mCurrIndex = mChapPackInfo.startIndex;
    }

    /**
     * Expects a non-empty list; onStart guarantees this by failing first on an empty
     * chapDownInfoList.
     */
    private void downloadChapters(final List<ChapDownloadInfo> chapInfos, final int bookId) {
        final ChapDownloadInfo chap = chapInfos.get(0);

        if (chap == null) {
            onFailed();
            return;
        }

        //首章单独下载
        if ((mTaskType == MODE_BATCH
                || mTaskType == MODE_PREVIEW
                || mTaskType == MODE_FREE
                || mTaskType == MODE_SYNC_PART)
                && mCurrIndex == mChapPackInfo.startIndex
                && chap.chapterId == mChapPackInfo.startIndex && !mSkiped) {

            // This path runs only in the first round: the mode is BATCH, PREVIEW, FREE or
            // SYNC_PART, the server's first chapter equals startIndex, and it has not run before.
            // PAID and SYNC_ALL always use the queue path.
            final DownloadInfo downloadInfo = new DownloadInfo();
            downloadInfo.bookName = mChapPackInfo.bookName;
            downloadInfo.bookId = bookId;
            downloadInfo.chapterId = chap.chapterId;
            downloadInfo.downloadUrl = chap.url;

            // Cloud sync uses the three-argument constructor with true; other modes use the plain
            // one.
            final ChapDownloadTask appRequest = mIsCloudSync ? new ChapDownloadTask(true, mCatalog, downloadInfo) : new ChapDownloadTask(mCatalog, downloadInfo);
            final ChapDownloadTask appRequestCopy = appRequest;
            appRequest.addListener(new DownloadListener() {
                @Override
                public void onResult(ChapTask task, boolean result, Object data) {
                    // The progress dialog stays up only for a cloud sync while the current
                    // activity is the TXT reader.
                    if (!mIsCloudSync || APP.getCurrActivity() == null || !(APP.getCurrActivity() instanceof Activity_BookBrowser_TXT)) {
                        APP.hideProgressDialog();
                    }
                    mSkiped = true;
                    if (result) {
                        // For chapter 12, the next request would start at 13.
                        mCurrIndex = chap.chapterId + 1;
                        if (mProgress != null) {
                            mProgress.chapterIndex = chap.chapterId + 1;
                            if (mListener != null) {
                                mListener.onEventProgress(mProgress, mCancelled);
                            }
                        }
                        if (mIsCloudSync) {
                            // In cloud sync, mCurrIndex goes back to this chapter and the task is
                            // destroyed and re-added. Because mSkiped is now true, the re-added
                            // run requests from this chapter again through the queue path.
                            mCurrIndex = chap.chapterId;
                            ChapPackDownloadTask.this.onDestroy();
                            DownloadManager.getInstance().addTask(ChapPackDownloadTask.this);
                        }

                        // Finishes when a non-cloud pack was the last one and held only this
                        // chapter, or always in cloud sync.
                        if ((!mIsCloudSync && mCancelled && chapInfos.size() == 1) || mIsCloudSync) {
                            finish();
                        }

                        if (mTaskType == MODE_BATCH) {
                            // Only batch mode marks the chapter as cached in the book file.
                            BookCoverHelper.markChapterCached(appRequestCopy.getBookFilePath(), chap.chapterId, true);
                        }
                    } else {
                        // On failure the whole task leaves the manager before it is marked failed.
                        DownloadManager.getInstance().removeTask(ChapPackDownloadTask.this);
                        onFailed();
                    }
                    // Sent on success and failure alike; obj is the book path and arg1 is 1 or 0
                    // for the result.
                    Message msg = Message.obtain();
                    msg.what = 920001;
                    msg.obj = PATH.getSerializedEpubBookDir(downloadInfo.bookId) + downloadInfo.bookName;
                    msg.arg1 = result ? 1 : 0;
                    APP.sendMessage(msg);
                }
            });

            // The task itself is submitted unless this is a non-cloud final pack with a single
            // chapter, where the listener above finishes it instead.
            if (mIsCloudSync || !mCancelled || (mCancelled && chapInfos.size() > 1)) {
                DownloadManager.getInstance().submitTask(this);
            }

            // Cloud sync starts the chapter request directly. Batch shows a loading dialog whose
            // cancel stops every download, and preview sends message 920003; both then submit
            // through the manager.
            if (mIsCloudSync) {
                appRequest.start();
            } else {
                if (mTaskType == MODE_BATCH) {
                    APP.showProgressDialog(StringRes.LOADING, new APP.ProgressCancelListener() {

                        @Override
                        public void onCancel(Object cookie) {
                            APP.hideProgressDialog();
                            DownloadManager.getInstance().cancelAll();
                        }
                    }, null);
                    DownloadManager.getInstance().submitDownload(appRequest);
                } else if (mTaskType == MODE_PREVIEW) {
                    APP.sendEmptyMessage(920003);
                    DownloadManager.getInstance().submitDownload(appRequest);
                }
            }
            // The rest of the list is not queued in this round; the next round requests again from
            // mCurrIndex.
            return;
        }

        // Batch path: each chapter becomes a ChapDownloadTask with skipDrm set, and the ids are
        // grouped for AppContextHolderRequest.
        StringBuilder builder = new StringBuilder();
        List<String> appContextList = new ArrayList<>();
        if (mChapTaskQueue == null) {
            mChapTaskQueue = new ChapTaskQueue();
        }
        for (int i = 0; i < chapInfos.size(); i++) {
            final ChapDownloadInfo info = chapInfos.get(i);
            if (i == chapInfos.size() - 1) {
                // Remembered so the queue's onFinish knows where the next pack starts.
                mLastChapId = info.chapterId;
            }
            final DownloadInfo downInfo = new DownloadInfo();
            downInfo.bookName = mChapPackInfo.bookName;
            downInfo.bookId = bookId;
            downInfo.chapterId = info.chapterId;
            downInfo.downloadUrl = info.url;
            downInfo.skipDrm = true;

            ChapDownloadTask downloadRequest = new ChapDownloadTask(mCatalog, downInfo);
            downloadRequest.setListener(new DownloadListener() {
                @Override
                public void onResult(ChapTask task, boolean result, Object data) {
                    // chapterIndex moves forward even when a chapter fails, but the listener is
                    // told only on success.
                    if (mProgress != null) {
                        mProgress.chapterIndex = info.chapterId + 1;
                        if (mListener != null && result) {
                            mListener.onEventProgress(mProgress, false);
                        }
                    }
                }
            });

            // The queue is kept across rounds, so onPause and onDestroy can cancel it.
            mChapTaskQueue.add(downloadRequest);

            // 章节id按每10个一组拼接
            if (i == 0) {
                // Groups hold up to ten ids. For 23 chapters numbered 1 to 23, i=10 flushes
                // "1,...,10", i=20 flushes "11,...,20", and the last index flushes "21,22,23",
                // giving three strings. A single chapter gives one string.
                builder.append(info.chapterId);
            } else if (i % 10 == 0) {
                appContextList.add(builder.toString());
                builder = new StringBuilder();
                builder.append(info.chapterId);
            } else {
                builder.append(",");
                builder.append(info.chapterId);
            }
            if (i == chapInfos.size() - 1) {
                appContextList.add(builder.toString());
            }
        }

        int count = appContextList.size();
        // One AppContextHolderRequest per group, added after all chapter downloads.
        for (int i = 0; i < count; i++) {
            String idParam = appContextList.get(i);
            AppContextHolderRequest appRequest = new AppContextHolderRequest(bookId, idParam);
            mChapTaskQueue.add(appRequest);
        }
        // Tasks run one after another, so the id requests follow the chapter downloads.
        mChapTaskQueue.setParallel(false);
        mChapTaskQueue.setCallback(new ChapTaskQueue.TaskGroupCallback() {
            @Override
            public void onFinish() {
                // For the last pack, the final progress is reported with complete=true and the
                // task finishes.
                if (mCancelled) {
                    if (mProgress != null) {
                        mProgress.chapterIndex = mLastChapId + 1;
                        if (mListener != null) {
                            mListener.onEventProgress(mProgress, true);
                        }
                    }
                    finish();
                    return;
                }

                // If the last chapter was 22, mCurrIndex becomes 23. With endIndex 22 that passes
                // the bound, so mCancelled is set and the task finishes.
                mCurrIndex = mLastChapId + 1;
                if (mChapPackInfo.endIndex != -1) {
                    if (mCurrIndex > mChapPackInfo.endIndex) {
                        mCancelled = true;
                        finish();
                        return;
                    }
                }

                // Otherwise the next pack is requested from the new mCurrIndex.
                ChapPackDownloadTask.this.onStart();
            }

            @Override
            public void onCancel() {

            }
        });
        mChapTaskQueue.start();

    }

    /**
     * Called on every failed pack response. In cloud sync, if the download store holds an entry
     * for the book path, that entry is deleted and messages 124 and 120 are sent with the path.
     */
    private void notifyBookDownloaded() {
        if (mIsCloudSync && mChapPackInfo != null) {
            String bookFileName = PATH.getRealSerializedepubBookName(mChapPackInfo.bookName);
            String bookUrl = PATH.getSerializedEpubBookDir(mChapPackInfo.bookId) + bookFileName;
            if (DownloadManager.getInstance().getDownloadStore().exists(bookUrl)) {
                DownloadManager.getInstance().getDownloadStore().delete(bookUrl);
                APP.sendMessage(124, bookUrl);
                APP.sendMessage(120, bookUrl);
            }
        }
    }

    /**
     * Records the book in the database and marks its shelf status; a file download is scheduled
     * only when the file is missing.
     */
    private void downloadBook(DownloadInfo info, int bookId, boolean isBatch) {
        if (isBatch) {
            // The batch dialog is hidden before the null check, so it closes even when info is
            // null.
            APP.hideProgressDialog();
        }
        if (info == null) {
            return;
        }
        String bookName = PATH.getRealSerializedepubBookName(info.bookName);
        BookItem bi = null;
        String bookUrl = PATH.getSerializedEpubBookDir(info.bookId) + bookName;

        bi = DBAdapter.getInstance().queryBook(bookUrl);
        String surl = FILE.getNameNoPostfix(bookUrl);
        // A book already in the database, outside cloud sync and with toasts allowed, only gets a
        // toast and is marked downloaded.
        if (bi != null && !mCatalog.isCloudSync && !mCatalog.notToast) {
            APP.showToast(surl + StringRes.BOOK_IS_DOWNLOADED);
            ShelfBookStatus.setDownloaded(mChapPackInfo.bookId, true);
            return;
        }

        // Becomes the record's mDownStatus: 0 when the file already exists, otherwise 3.
        int isDownLoad = 3;
        if (FILE.isExist(bookUrl)) {
            isDownLoad = 0;
        }

        // A new record is built when none exists or the stored one has no download URL; an
        // existing record keeps its fields.
        if (bi == null || TextUtils.isEmpty(bi.mDownUrl)) {
            bi = new BookItem();
            bi.mFile = bookUrl;
            bi.mName = surl;
            bi.mName = PATH.getBookNameNoQuotation(surl);
            bi.mBookID = info.bookId;

            StringBuffer sb = new StringBuffer();
            sb.append("&p3=" + Device.APP_UPDATE_VERSION);
            sb.append("&user_id=" + Util.urlEncode(Account.getInstance().getUserName()));
            // The download URL carries the app version and the URL-encoded user name after the
            // book id.
            bi.mDownUrl = URL.appendURLParam(URL.URL_EPUB_HEADER_DOWNLOAD + info.bookId + sb.toString());
            bi.mReadTime = System.currentTimeMillis();
            bi.mType = 24;
            bi.mDownStatus = isDownLoad;
            bi.mDownTotalSize = 0;
            // The read position is one before the starting chapter, floored at 0: chapter 5 gives
            // 4, and chapter 1 gives 0.
            int readpos = info.chapterId - 1 > 0 ? info.chapterId - 1 : 0;
            bi.mReadPosition = core.createPosition(readpos, 0, false);
            bi.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
        }
        bi.mID = -2;

        if (mCatalog != null && mCatalog.isCloudSync) {
            // Cloud sync uses the catalog's current cover if that file exists, else a cached icon
            // path keyed by type and book id.
            if (FILE.isExist(mCatalog.curCoverPath)) {
                bi.mCoverPath = mCatalog.curCoverPath;
            } else {
                bi.mCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(BookShelfManager.getCoverKey(bi.mType, bi.mBookID));
            }
        } else {
            bi.mCoverPath = PATH.getCoverPathName(bookUrl);
            BookCoverHelper.fillBookItem(mCatalog, info, bi);
        }

        if (bi.mID == -2) {
            // insertUpdateBook returns the row id; a negative id counts as failure below.
            bi.mID = DBAdapter.getInstance().insertUpdateBook(bi, mCatalog.relBookId);
        }

        if (bi.mID < 0) {
            ShelfBookStatus.setDownloaded(mChapPackInfo.bookId, false);
            return;
        }
        // The "downloaded" toast after insert appears only for batch calls, which is MODE_FREE
        // from onStart.
        if (isBatch && (!mCatalog.isCloudSync && !mCatalog.notToast)) {
            APP.showToast(surl + StringRes.BOOK_IS_DOWNLOADED);
        }
        ShelfBookStatus.setDownloaded(mChapPackInfo.bookId, true);

        if (!mCatalog.isCloudSync) {
            // Message 10110 is sent only outside cloud sync.
            APP.sendEmptyMessage(10110);
        }

        // With the file absent, a SerializedEpubDownload is created. Cloud sync saves it with
        // status 1 and resumes it right away; other modes save it with status 2 without resuming.
        if (isDownLoad != 0 && isDownLoad != 4) {
            Download req = new SerializedEpubDownload((isBatch || mCatalog.isCloudSync) && !mCatalog.notToast);
            req.mIsDownloadSyncBook = mCatalog.isCloudSync;
            req.mCloudTmpPath = mCatalog.cloudBookPathTmp;
            req.init(URL.appendURLParam(bi.mDownUrl), bi.mFile, 0, true);

            if (req.mIsDownloadSyncBook) {
                req.mDownloadInfo.downloadStatus = 1;
                DownloadManager.getInstance().getDownloadStore().save(req);
                DownloadManager.getInstance().getDownloadStore().resume(req.mDownloadInfo.filePathName);
            } else {
                req.mDownloadInfo.downloadStatus = 2;
                DownloadManager.getInstance().getDownloadStore().save(req);
            }
        } else if (mCatalog.isCloudSync) {
            BookShelfManager.getInstance().saveBook(bi);
            Bundle data = new Bundle();
            data.putString("cloudBookPathTmp", mCatalog.cloudBookPathTmp);
            APP.sendMessage(122, bi.mFile, data);
            if (!mCatalog.notToast) {
                APP.sendMessage(123, bi.mFile);
            }
        }
    }

    @Override
    public void onPause() {
        // Both the pack request and the chapter queue are cancelled, so no callback moves
        // mCurrIndex while paused.
        super.onPause();
        if (mChatPackInfoRequest != null) {
            mChatPackInfoRequest.cancel();
        }

        if (mChapTaskQueue != null) {
            mChapTaskQueue.cancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any earlier pack request is cancelled, so only one is outstanding.
        if (mChatPackInfoRequest != null) {
            mChatPackInfoRequest.cancel();
        }
        // A net type of -1 fails at once and clears the shelf's downloaded flag.
        if (Device.getNetType() == -1) {
            //无网络时直接失败
            onFailed();
            ShelfBookStatus.setDownloaded(mChapPackInfo.bookId, false);
            return;
        }
        // Progress is created once, on the first start, and reused on restart.
        if ((mTaskType == MODE_PAID
                || mTaskType == MODE_PREVIEW)
                && mProgress == null) {
            mProgress = new Progress();
            mProgress.endIndex = mChapPackInfo.endIndex;
            mProgress.startIndex = mChapPackInfo.startIndex;
            mProgress.chapterIndex = mCurrIndex;
        }

        mIsCloudSync = mTaskType == MODE_FREE || mTaskType == MODE_SYNC_PART;
        // The book record is created before the first chapter. Later rounds skip this because
        // mSkiped is set by then.
        if (mIsCloudSync && !mSkiped) {
            DownloadInfo info = new DownloadInfo();
            info.bookId = mChapPackInfo.bookId;
            info.chapterId = mChapPackInfo.startIndex;
            info.bookName = mChapPackInfo.bookName;
            downloadBook(info, mCatalog.relBookId, mTaskType == MODE_FREE);
        }

        // With mCurrIndex 13, the request URL ends in "&startChapID=13".
        String url = URL.appendURLParam(mChapPackInfo.downloadURL) + "&startChapID=" + mCurrIndex;
        mChatPackInfoRequest = new ChapPackInfoRequest(url);
        mChatPackInfoRequest.setListener(new DownloadListener() {
            @Override
            public void onResult(ChapTask task, boolean result, Object data) {
                if (result) {
                    if (!StringUtil.isEmpty((String) data)) {
                        try {
                            ChapPackDownloadInfo chapPackDownloadInfo = JSON.parseObject((String) data, ChapPackDownloadInfo.class);
                            // A null result, a non-zero code, or a missing or empty chapter list
                            // all count as failure.
                            if (chapPackDownloadInfo == null || chapPackDownloadInfo.code != 0 || (chapPackDownloadInfo.downloadInfos == null
                                    || chapPackDownloadInfo.downloadInfos.chapDownInfoList == null
                                    || chapPackDownloadInfo.downloadInfos.chapDownInfoList.isEmpty())) {
                                notifyBookDownloaded();
                                ChapPackDownloadTask.this.onFailed();
                            } else {
                                // The server's end flag is stored before downloadChapters so its
                                // callbacks see it.
                                mCancelled = chapPackDownloadInfo.downloadInfos.end;
                                downloadChapters(chapPackDownloadInfo.downloadInfos.chapDownInfoList, chapPackDownloadInfo.downloadInfos.bookId);
                            }
                        } catch (Exception e) {
                            notifyBookDownloaded();
                            LOG.e(e);
                            ChapPackDownloadTask.this.onFailed();
                        }
                    } else {
                        notifyBookDownloaded();
                        ChapPackDownloadTask.this.onFailed();
                    }
                } else {
                    notifyBookDownloaded();
                    ChapPackDownloadTask.this.onFailed();
                }
            }
        });
        mChatPackInfoRequest.start();
    }

    @Override
    public void onFailed() {
        super.onFailed();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Restarting re-runs onStart, which resumes from mCurrIndex, not from startIndex.
        this.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the same pieces as onPause, after the superclass cleanup.
        if (mChatPackInfoRequest != null) {
            mChatPackInfoRequest.cancel();
        }

        if (mChapTaskQueue != null) {
            mChapTaskQueue.cancel();
        }
    }

    @Override
    public String getTaskKey() {
        return TAG_PREFIX + mChapPackInfo.bookId + "_" + mTaskType;
    }

    @Override
    public int getBookId() {
        return mChapPackInfo.bookId;
    }

    /**
     * Set this before starting; events fire only once Progress exists, in the PAID and PREVIEW
     * modes.
     */
    public void setProgressListener(ProgressListener listener) {
        mListener = listener;
    }
}
