package app.cartoon.download;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cartoon.CartoonDrmHelper;

import download.ChapterCacheManager;

/**
 * The comics' batch downloads: one DownloadQueue per comic, one chapter at a time. A chapter file
 * that comes whole gets its DRM token (so that it reads offline) and is done (910003), and the
 * next waiting chapter starts; one that fails is paused (910005), and the queue goes on, or,
 * without a network, pauses all its chapters.
 */
public class CartoonChapterManager implements ChapterCacheManager.Listener {
    public static volatile CartoonChapterManager instance;
    public final HashMap<String, DownloadQueue> queues = new HashMap<>();

    public static CartoonChapterManager getInstance() {
        if (instance == null) {
            synchronized (CartoonChapterManager.class) {
                if (instance == null) {
                    instance = new CartoonChapterManager();
                    ChapterCacheManager.getInstance().setListener(instance);
                }
            }
        }
        return instance;
    }

    public synchronized DownloadQueue getQueue(String bookId) {
        DownloadQueue queue = queues.get(bookId);
        if (queue == null) {
            queue = new DownloadQueue(bookId);
            queues.put(bookId, queue);
        }
        return queue;
    }

    private void send(DownloadQueue queue, int what, int chapterIndex, int taskId) {
        DownloadQueue.QueueEvent event = new DownloadQueue.QueueEvent();
        event.type = what;
        event.taskId = taskId;
        queue.handleEvent(event);
    }

    /** Queues the chapters (waiting) and starts the first. */
    public void addDownloads(String bookId, List<Integer> chapterIds) {
        ArrayList<DownloadItem> items = new ArrayList<>();
        for (int chapterId : chapterIds) {
            items.add(new DownloadItem(bookId, chapterId));
        }
        DownloadQueue.QueueEvent event = new DownloadQueue.QueueEvent();
        event.type = DownloadQueue.QueueEvent.TYPE_ADD_AND_START;
        event.payload = items;
        getQueue(bookId).handleEvent(event);
    }

    /** The chapters of the comic still to download (waiting, paused or running). */
    public int getDownloadCount(String bookId) {
        DownloadQueue queue;
        synchronized (this) {
            queue = queues.get(bookId);
        }
        return queue == null ? 0 : queue.countUnfinished();
    }

    public void cancelTask(String bookId, int chapterId) {
        send(getQueue(bookId), DownloadQueue.QueueEvent.TYPE_CANCEL, chapterId, chapterId);
    }

    public void onDownloadCancel(CartoonDownloadResult result) {
        removeChapter(result.mCartoonId, result.mPaintId);
    }

    public void onDownloadFinish(CartoonDownloadResult result) {
        removeChapter(result.mCartoonId, result.mPaintId);
    }

    /** Drops the chapter from the queue; the next waiting chapter starts. */
    public void removeChapter(String bookId, int chapterId) {
        send(getQueue(bookId), DownloadQueue.QueueEvent.TYPE_REMOVE, chapterId, chapterId);
    }

    /** Drops the comic's finished chapters. */
    public void clearChapters(String bookId) {
        DownloadQueue queue;
        synchronized (this) {
            queue = queues.get(bookId);
        }
        if (queue == null) {
            return;
        }
        for (DownloadItem item : queue.getAllTasks()) {
            if (item.getDownloadInfo().downloadStatus == 4) {
                removeChapter(bookId, item.chapterIndex);
            }
        }
    }

    /** Forgets the comic's queue when nothing of it is left to download. */
    public synchronized void removeBook(String bookId) {
        DownloadQueue queue = queues.get(bookId);
        if (queue != null && queue.countUnfinished() == 0) {
            queue.release();
            queues.remove(bookId);
        }
    }

    @Override
    public void onChapterCached(String path, boolean success) {
        DownloadQueue owner = null;
        DownloadItem found = null;
        synchronized (this) {
            for (DownloadQueue queue : queues.values()) {
                for (DownloadItem item : queue.getAllTasks()) {
                    if (item.getPath().equals(path)) {
                        owner = queue;
                        found = item;
                    }
                }
            }
        }
        if (found == null || found.getDownloadInfo().downloadStatus != 1) {
            return;
        }
        CartoonDownloadResult result = new CartoonDownloadResult(found.cartoonId, found.chapterIndex, 0);
        result.mDOWNLOAD_INFO = found.getDownloadInfo();
        if (success) {
            new CartoonDrmHelper(found.cartoonId, found.chapterIndex, false, new CartoonDrmHelper.DrmLock()).requestUnlock();
            found.getDownloadInfo().downloadStatus = 4;
        } else {
            found.pause();
        }
        send(owner, DownloadQueue.QueueEvent.TYPE_START_WAITING, found.chapterIndex, found.chapterIndex);
        APP.sendMessage(success ? 910003 : 910005, result);
    }
}
