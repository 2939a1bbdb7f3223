package cartoon;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonPaintHead;

import java.io.Serializable;
import java.util.ArrayList;

import app.cartoon.download.CartoonHeadManager;
import app.cartoon.download.HeadDownloadTask;

/**
 * Fetches chapter heads for a comic. A head already read, or kept on disk, is answered at once
 * (910017); else its order is asked at the server (the head order, which gives the head file's
 * address for a free or bought chapter), then the head file is downloaded and parsed.
 */
public class CartoonDownloadModel {
    public final ArrayList<String> requested = new ArrayList<>();

    public void requestDownload(String paintPath, String headPath, String bookId, int chapterId, int pageIndex, int taskOption) {
        HeadRequest request = new HeadRequest(paintPath, headPath, bookId, chapterId, pageIndex, taskOption);
        CartoonHeadManager manager = CartoonHeadManager.getInstance();
        CartoonPaintHead head = manager.loadHead(headPath);
        if (head != null) {
            manager.sendHeadResult(taskOption, request, head);
            return;
        }
        String apiUrl = URL.URL_CARTOON_HEAD_ORDER + "&bid=" + bookId + "&cid=" + chapterId;
        manager.addTask(new HeadDownloadTask(URL.appendURLParam(apiUrl), request));
        synchronized (requested) {
            requested.add(headPath);
        }
        manager.setCurrentPath(headPath);
    }

    /** Stops the head downloads this model asked for. */
    public void cancelAll() {
        synchronized (requested) {
            for (String headPath : requested) {
                CartoonHeadManager.getInstance().cancelTask(headPath);
            }
            requested.clear();
        }
    }

    /** One head asked for: where the chapter and its head go, and for which page and task. */
    public static class HeadRequest implements Serializable {
        public String paintPath;
        public String localPath;
        public String bookId;
        public int chapterIndex;
        public int chapterId;
        public int pageIndex;
        public int sourceType;

        public HeadRequest(String paintPath, String localPath, String bookId, int chapterId, int pageIndex, int sourceType) {
            this.paintPath = paintPath;
            this.localPath = localPath;
            this.bookId = bookId;
            this.chapterIndex = chapterId;
            this.chapterId = chapterId;
            this.pageIndex = pageIndex;
            this.sourceType = sourceType;
        }
    }
}
