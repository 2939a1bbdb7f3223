/*
 * Downloads the files a serialized EPUB chapter needs, as one parent task over several child
 * requests. start() asks enqueueDownloads() which files are missing, raises pendingCount once per
 * child it queues, then starts every child. Each child's listener post-processes its file and
 * calls notifySubTaskDone, which counts down until onComplete() runs at zero. A failure in any
 * child goes straight to onError. cancel() and pause() forward to the children and reset the list
 * and counter, and restart() clears before starting again, so the children are rebuilt from the
 * files currently on disk.
 */
package app.download.epub;

import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

import app.download.util.BookDirUtil;

import app.download.helper.DownloadHelper;

import app.task.ChapTask;
import app.task.DownloadListener;

public final class ChapDownloadTask extends DownloadTask {
    public ArrayList<DownloadTask> subTasks;
    /**
     * Number of queued children still outstanding; enqueueDownloads raises it by one per child and
     * onSubTaskDone lowers it, so onComplete fires only when it returns to zero.
     */
    public int pendingCount;
    /**
     * When true, the chapter is not fetched as a child; instead onComplete queues a separate
     * chapter request and reports its outcome through APP messages.
     */
    public boolean notifyOnChapter;
    /**
     * When true, only the book file may be fetched; the zip, public resource, chapter list and
     * chapter downloads are skipped and the catalog is not updated.
     */
    public boolean localOnly;
    public BookCatalog catalog;
    public DownloadInfo info;
    public String bookPath;
    /**
     * Built with version 0; after download the file is renamed to the path for the version read
     * from its contents.
     */
    public String resPath;
    public String preResPath;

    /**
     * A status of 3 turns late child completions into no-ops, so a task in that state never
     * reaches onComplete through its children.
     */
    private void onSubTaskDone() {
        if (status == 3) {
            return;
        }

        pendingCount--;

        if (pendingCount == 0) {
            onComplete();
        }
    }

    /**
     * Queues a zip download of url into path; what the listener does on success depends on which
     * of resPath, bookPath or preResPath the path equals, and only after that is the child counted
     * as done.
     */
    private void addDownload(String url, final String path) {
        try {
            ZipDownloadRequest request;
            // The pre-resource package gets the extended request form with the true flag and "zip"
            // type; every other path uses the plain constructor.
            if(TextUtils.equals(preResPath,path)){
                request = new ZipDownloadRequest(info.bookId, url, path,true,"zip");
            }else {
                request = new ZipDownloadRequest(info.bookId, url, path);
            }

            request.setListener(new DownloadListener() {
                @Override
                public void onResult(ChapTask downloadTask, boolean done, Object obj) {
                    if (done) {
                        // The public resource is stored first under the version-0 name, then moved
                        // to the versioned name that core reports, so it can later be found by
                        // version.
                        if (resPath != null && resPath.equals(path)) {
                            int pubResVersion = core.getSerialEpubPubResVersion(resPath);
                            String pubResPathName = PATH.getSerializedEpubResPathName(info.bookId, pubResVersion);
                            FILE.rename(resPath, pubResPathName);
                        }
                        if (catalog != null && bookPath != null && bookPath.equals(path) && !localOnly) {
                            DownloadHelper.updateCatalog(catalog, info, null);
                        }
                        if (preResPath != null && preResPath.equals(path)) {
                            // The pre-resource zip stands in for the separate book, resource and
                            // chapter list downloads; if unpacking fails the child reports an
                            // error and never counts down.
                            boolean unZipSuccess = DownloadHelper.unzipPreRes(info.bookId, preResPath, bookPath);
                            if (!unZipSuccess) {
                                onError("unZipSuccess=false,preZipResPathName=" + preResPath);
                                return;
                            } else {
                                if (resPath != null) {
                                    int pubResVersion = core.getSerialEpubPubResVersion(resPath);
                                    String pubResPathName = PATH.getSerializedEpubResPathName(info.bookId, pubResVersion);
                                    FILE.rename(resPath, pubResPathName);
                                }
                                if (bookPath != null) {
                                    // A leftover file-downloader task for the book path whose
                                    // status is 4 or -1 is dropped together with its DB book
                                    // record, since the book file now comes from the unpacked zip.
                                    boolean containsDownload = DownloadManager.getInstance().getFileDownloader().hasTask(bookPath);
                                    if (containsDownload) {
                                        DOWNLOAD_INFO tempInfo = DownloadManager.getInstance().getFileDownloader().getTask(bookPath).mDownloadInfo;
                                        if (tempInfo != null && (tempInfo.downloadStatus == 4 || tempInfo.downloadStatus == -1)) {
                                            DownloadManager.getInstance().getFileDownloader().removeTask(bookPath);
                                            DBAdapter.getInstance().deleteBook(bookPath);
                                        }
                                    }
                                    if (catalog != null && !localOnly) {
                                        DownloadHelper.updateCatalog(catalog, info, null);
                                    }

                                }

                            }
                        }
                        // Reached on every successful path except a failed unzip, releasing this
                        // child's share of pendingCount.
                        notifySubTaskDone(ChapDownloadTask.this);
                    } else {
                        onError(obj);
                    }
                }
            });

            if (subTasks == null) {
                subTasks = new ArrayList<>();
            }
            subTasks.add(request);
        } catch (Exception e) {
        }
    }

    /**
     * Adds a child that fetches the chapter content for info; its success only counts down, with
     * no file post-processing.
     */
    private void addChapterRequest() {
        ChapterDownloadRequest request = new ChapterDownloadRequest(info);
        request.setListener(new DownloadListener() {

            @Override
            public void onResult(ChapTask downloadTask, boolean done, Object obj) {
                if (done) {
                    notifySubTaskDone(ChapDownloadTask.this);
                } else {
                    onError(obj);
                }
            }
        });

        if (subTasks == null) {
            subTasks = new ArrayList<>();
        }
        subTasks.add(request);
    }


    public ChapDownloadTask(BookCatalog catalog, DownloadInfo info) {
        this(false, catalog, info);
    }

    /**
     * Derives all three target paths from info; info.bookName is normalized in place, so the
     * caller's object changes too.
     */
    public ChapDownloadTask(boolean localOnly, BookCatalog catalog, DownloadInfo info) {
        this.localOnly = localOnly;
        this.catalog = catalog;
        this.info = info;
        info.bookName = PATH.getRealSerializedepubBookName(info.bookName);
        this.bookPath = PATH.getSerializedEpubBookDir(info.bookId) + info.bookName;
        this.resPath = PATH.getSerializedEpubResPathName(info.bookId, 0);
        this.preResPath = PATH.getSerializedEpubPreResPathName(info.bookId);
    }

    private void clearSubTasks() {
        if (subTasks != null) {
            subTasks.clear();
        }
        pendingCount = 0;
    }

    /**
     * Chooses the children from what exists on disk. Example: not localOnly, no zip needed, book
     * file missing, public resources and chapter list present, chapter files missing gives two
     * children (book file and chapter request) and pendingCount 2. When the zip is needed, it
     * replaces the book file, public resource and chapter list downloads.
     */
    private void enqueueDownloads() {
        String chapterPath = BookDirUtil.getChapPathName(info.bookId, info.chapterId);
        //用于判断当前章节是否已下载
        String chapterPathName2 = PATH.getSerializedEpubChapPathName(info.bookId, info.chapterId);
        //章节目录
        String chapterList = PATH.getChapListPathName_New(info.bookId);
        boolean addZipDownLoad = false;
        if (!localOnly && DownloadHelper.needZipDownload(info.bookName, info.bookId)) {
            StringBuffer sb = new StringBuffer();
            sb.append("&p3=" + Device.APP_UPDATE_VERSION).append("&user_id=" + Util.urlEncode(Account.getInstance().getUserName()));
            pendingCount++;
            addDownload(URL.appendURLParam(URL.URL_EPUB_ZIP_DOWNLOAD + info.bookId + sb.toString()), preResPath);
            addZipDownLoad = true;
        }

        // Unlike the other checks this one ignores localOnly, so a local-only task still fetches
        // the book file when it is absent.
        if (!addZipDownLoad && !FILE.isExist(bookPath)) {
            StringBuffer sb = new StringBuffer();
            sb.append("&p3=" + Device.APP_UPDATE_VERSION).append("&user_id=" + Util.urlEncode(Account.getInstance().getUserName()));
            pendingCount++;
            addDownload(URL.appendURLParam(URL.URL_EPUB_HEADER_DOWNLOAD + info.bookId + sb.toString()), bookPath);
        }

        if (!localOnly && !DownloadHelper.hasPubRes(info.bookId) && !addZipDownLoad) { //判断该书籍的依赖是否有下载，需要先下载依赖
            StringBuffer sb = new StringBuffer();
            sb.append("&p3=" + Device.APP_UPDATE_VERSION).append("&user_id=" + Util.urlEncode(Account.getInstance().getUserName()));
            pendingCount++;
            addDownload(URL.appendURLParam(URL.URL_EPUB_PUB_RES_DOWNLOAD + "&bookId=" + info.bookId + sb.toString()), resPath);
        }

        if (!localOnly && !addZipDownLoad && !DownloadHelper.hasChapList(info.bookId)) { //判断有没有下载过目录
            pendingCount++;
            addDownload(URL.appendURLParam(URL.URL_CHAP_LIST_NEW + "&bid=" + info.bookId
                    + "&sid=1" + "&vs=0"), chapterList);
        }

        if (!notifyOnChapter) { //章节是否需要额外重新请求下载
            // The chapter counts as present only when both the chapter path and the second
            // serialized chapter path exist.
            if (!localOnly && (!FILE.isExist(chapterPath) || !FILE.isExist(chapterPathName2))) {
                pendingCount++;
                addChapterRequest();
            }
        }

    }

    @Override
    public void cancel() {
        super.cancel();
        if (subTasks == null) {
            return;
        }
        for (DownloadTask task : subTasks) {
            if (task != null) {
                LOG.e("cancel ChapDownload child ,index=" + subTasks.indexOf(task) + ", name=" +
                        task.getClass().getSimpleName());
                task.cancel();
            }
        }
        // After the children are cancelled, the list and counter are reset so a later start builds
        // them again from scratch.
        clearSubTasks();
    }

    @Override
    public void start() {
        super.start();
        enqueueDownloads();
        // With nothing missing the task completes at once, without checking the network.
        if (subTasks == null || subTasks.isEmpty()) {
            onComplete();
        } else {
            // A network type of -1 fails the whole task before any child starts; the children
            // already added stay in the list until the next clear.
            if (Device.getNetType() == -1) {
                onError("HTTP.NET_TYPE_INVALID");
                return;
            }

            for (DownloadTask task : subTasks) {
                task.start();
            }
        }
    }

    /**
     * Static entry used by the anonymous listeners to count one child as finished.
     */
    public static void notifySubTaskDone(ChapDownloadTask task) {
        task.onSubTaskDone();
    }

    @Override
    public void onComplete() {
        super.onComplete();
        // Runs after the base completion; the chapter request goes to DownloadManager rather than
        // into subTasks, so its result does not affect this task's count. On success message 91073
        // carries the chapter id, and on failure 90072 carries the book and chapter ids.
        if (notifyOnChapter) {
            ChapterDownloadRequest request = new ChapterDownloadRequest(info);
            request.setListener(new DownloadListener() {
                @Override
                public void onResult(ChapTask downloadTask, boolean isSuccess, Object result) {
                    if (isSuccess) {
                        APP.sendMessage(91073, Integer.valueOf(info.chapterId));
                    } else {
                        APP.sendMessage(90072, info.bookId, info.chapterId);
                    }
                }
            });
            DownloadManager.getInstance().enqueue(request);
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (subTasks == null) {
            return;
        }
        for (DownloadTask task : subTasks) {
            if (task != null) {
                task.pause();
            }
        }

        // Paused children are discarded, so a later start must queue fresh requests.
        clearSubTasks();
    }

    @Override
    public String getTaskName() {
        // For bookId 12 and chapterId 3 this returns "ChapDownloadTask_12_3".
        return "ChapDownloadTask_" + info.bookId + "_" + info.chapterId;
    }

    @Override
    public void restart() {
        super.restart();
        // enqueueDownloads appends to subTasks and adds to pendingCount, so clearing first keeps
        // children and counts from the previous run from carrying over.
        clearSubTasks();
        start();
    }

    @Override
    public int getBookId() {
        return info.bookId;
    }

    @Override
    public ChapDownloadTask clone() throws CloneNotSupportedException {
        // Builds a fresh task that shares catalog and info; the child list, counter and
        // notifyOnChapter start at their defaults, and the constructor normalizes info.bookName
        // again.
        ChapDownloadTask task = new ChapDownloadTask(localOnly, catalog, info);
        return task;
    }

    public String getBookFilePath() {
        return bookPath;
    }

    public void setNotifyOnChapter(boolean notify) {
        this.notifyOnChapter = notify;
    }
}
