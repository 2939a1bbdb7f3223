package app.cartoon.download;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;

import app.order.CartoonDownloader;
import cartoon.CartoonDownloadModel;
import cartoon.CartoonUtil;
import app.order.OrderTask;

import download.ChapterCacheManager;

/**
 * One chapter of a comic's batch download. Its state is its download info's status: 0 not
 * started, 1 downloading, 2 paused, 3 waiting, 4 done. Starting asks for the chapter's head (for
 * reading it offline) and orders the chapter file (a chapter order: a free or bought chapter
 * downloads, another is marked charged and not fetched).
 */
public class DownloadItem {
    public String cartoonId;
    public int chapterIndex;
    public String url;
    public final DOWNLOAD_INFO info = new DOWNLOAD_INFO();

    public DownloadItem(String cartoonId, int chapterIndex) {
        this.cartoonId = cartoonId;
        this.chapterIndex = chapterIndex;
        this.url = URL.URL_CARTOON_CHAP_ORDER + "&bid=" + cartoonId + "&cid=" + chapterIndex;
        info.filePathName = getPath();
    }

    public String getPath() {
        return PATH.getPaintPath(cartoonId, String.valueOf(chapterIndex));
    }

    public DOWNLOAD_INFO getDownloadInfo() {
        return info;
    }

    public void start() {
        info.downloadStatus = 1;
        new CartoonDownloadModel().requestDownload(getPath(), PATH.getCartoonPaintHeadPath(cartoonId, String.valueOf(chapterIndex)),
                cartoonId, chapterIndex, 1, CartoonUtil.TASK_PRELOAD);
        CartoonDownloader.getInstance().download(URL.appendURLParam(url), getPath(), OrderTask.TYPE_BOOK_DOWNLOAD);
    }

    public void pause() {
        boolean running = info.downloadStatus == 1;
        info.downloadStatus = 2;
        if (running) {
            stop();
        }
    }

    public void queue() {
        info.downloadStatus = 3;
    }

    public void cancel() {
        boolean running = info.downloadStatus == 1;
        info.downloadStatus = 0;
        if (running) {
            stop();
        }
    }

    private void stop() {
        CartoonDownloader.getInstance().cancel(getPath());
        ChapterCacheManager.getInstance().removeTask(getPath());
    }
}
