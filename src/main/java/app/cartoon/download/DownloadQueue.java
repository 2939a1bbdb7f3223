/*
 * Keeps the chapter download items of one comic path in a TreeMap keyed by chapter index, so every
 * scan runs in ascending chapter order. handleEvent takes the map's lock and sends each queue
 * event to a private operation: add items, start waiting ones, pause, cancel, toggle or drop them.
 * At most one item may be downloading. Each start decision compares a limit of 1 with
 * countDownloading. Cancelling a chapter or removing all items also cancels the matching head task
 * in CartoonHeadManager, and an added item registers its page URL in PaintHeadCache.
 */
package app.cartoon.download;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import cartoon.CartoonUtil;

/**
 * 章节下载队列：以章节序号为键维护下载任务，并处理添加、开始、暂停与取消等事件。
 * 下载状态：1 下载中，2 暂停，3 等待，4 已完成。
 */
public class DownloadQueue {

    /**
     * mode is read only by TYPE_ADD. taskId is the chapter index for cancel, toggle and remove.
     * payload must be an ArrayList of DownloadItem for both add types.
     */
    public static class QueueEvent {
        public static final int TYPE_ADD            = 1;
        public static final int TYPE_ADD_AND_START  = 8;
        public static final int TYPE_START_WAITING  = 17;
        public static final int TYPE_PAUSE_EXTRA    = 2;
        public static final int TYPE_PAUSE_ALL      = 3;
        public static final int TYPE_CANCEL         = 4;
        public static final int TYPE_REMOVE_ALL     = 5;
        public static final int TYPE_TOGGLE         = 7;
        public static final int TYPE_REMOVE         = 9;
        public int    type;
        public int    taskId;
        public int    mode;
        public Object payload;
    }

    /**
     * Public methods lock on this map. The count methods, getDownloadInfo and containsTask read it
     * without the lock; when called from handleEvent the lock is already held.
     */
    public final TreeMap<Integer, DownloadItem> tasks = new TreeMap<>();
    public String cartoonPath;
    public boolean released;

    public DownloadQueue(String cartoonPath) {
        this.cartoonPath = cartoonPath;
    }

    public String getCartoonPath() {
        return cartoonPath;
    }

    /** 返回任一未完成状态的任务数（含未下载/等待/暂停） */
    public int countUnfinished() {
        // Counts every status except 4. For example, statuses 1, 3 and 4 give 2.
        int count = 0;
        for (Map.Entry<Integer, DownloadItem> entry : tasks.entrySet()) {
            if (entry.getValue().getDownloadInfo().downloadStatus != 4) {
                count++;
            }
        }
        return count;
    }

    /** 返回指定章节的下载状态，未包含则返回 null */
    public DOWNLOAD_INFO getDownloadInfo(int chapterIndex) {
        DownloadItem item = tasks.get(chapterIndex);
        return item == null ? null : item.getDownloadInfo();
    }

    /** 当前正在下载的任务数量 */
    public int countDownloading() {
        // Every start decision uses 1 minus this count as the free capacity.
        int count = 0;
        for (Map.Entry<Integer, DownloadItem> entry : tasks.entrySet()) {
            if (entry.getValue().getDownloadInfo().downloadStatus == 1) {
                count++;
            }
        }
        return count;
    }

    /** 当前等待中的任务数量 */
    public int countWaiting() {
        int count = 0;
        for (Map.Entry<Integer, DownloadItem> entry : tasks.entrySet()) {
            if (entry.getValue().getDownloadInfo().downloadStatus == 3) {
                count++;
            }
        }
        return count;
    }   

    /**
     * 返回尚未结束的任务列表，并排序
     */
    public ArrayList<DownloadItem> getUnfinishedTasks() {
        ArrayList<DownloadItem> list = new ArrayList<>();
        // The lock covers only the copy. Sorting by CartoonUtil.sortTasks happens afterwards, and
        // a list of fewer than two items is returned unsorted.
        synchronized (tasks) {
            for (Map.Entry<Integer, DownloadItem> entry : this.tasks.entrySet()) {
                DownloadItem item = entry.getValue();
                if (item.getDownloadInfo().downloadStatus == 4) {
                    continue;
                }
                list.add(item);
            }
        }
        if (list.size() < 2) {
            return list;
        }
        CartoonUtil.sortTasks(list);
        return list;
    }

    public ArrayList<DownloadItem> getAllTasks() {
        ArrayList<DownloadItem> list;
        synchronized (tasks) {
            list = new ArrayList<>(this.tasks.values());
        }
        if (list.size() < 2) {
            return list;
        }
        // Orders items by ascending chapterIndex, the same result Integer.compare would give.
        java.util.Collections.sort(list, new Comparator<DownloadItem>() {
            @Override public int compare(DownloadItem lhs, DownloadItem rhs) {
                if (lhs.chapterIndex > rhs.chapterIndex) {
                    return 1;
                }
                return lhs.chapterIndex == rhs.chapterIndex ? 0 : -1;
            }
        });
        return list;
    }

    /**
     * 队列事件分发：添加/开始/暂停/取消/等待等操作
     */
    public void handleEvent(QueueEvent event) {
        // Every private operation locks on tasks again, which the same thread can re-enter.
        // Unknown event types do nothing.
        synchronized (tasks) {
            switch (event.type) {
                case QueueEvent.TYPE_ADD:
                    //noinspection unchecked
                    ArrayList<DownloadItem> items = (ArrayList<DownloadItem>) event.payload;
                    // A mode other than 2 or 3 leaves each item's status as it came in.
                    addTasks(items, event.mode);
                    break;
                case QueueEvent.TYPE_ADD_AND_START:
                    //noinspection unchecked
                    ArrayList<DownloadItem> startItems = (ArrayList<DownloadItem>) event.payload;
                    if (startItems != null && startItems.size() > 0) {
                        addTasks(startItems, 3); // 以等待状态加入
                    }
                    // Runs even when the payload is null or empty, so this event also starts any
                    // item that was already waiting.
                    startWaiting();
                    break;
                case QueueEvent.TYPE_START_WAITING:
                    startWaiting();
                    break;
                case QueueEvent.TYPE_PAUSE_EXTRA:
                    pauseExtra();
                    break;
                case QueueEvent.TYPE_PAUSE_ALL:
                    pauseAll();
                    break;
                case QueueEvent.TYPE_CANCEL:
                    cancelTask(event.taskId);
                    break;
                case QueueEvent.TYPE_REMOVE_ALL:
                    removeAll();
                    break;
                case QueueEvent.TYPE_TOGGLE:
                    toggleTask(event.taskId);
                    break;
                case QueueEvent.TYPE_REMOVE:
                    // The item is neither cancelled nor its head task stopped. startWaiting then
                    // fills the slot the item may have freed.
                    dropTask(event.taskId);
                    startWaiting();
                    break;
            }
        }
    }

    /** 标记队列已释放 */
    public void release() {
        released = true;
    }

    private void addTasks(ArrayList<DownloadItem> items, int mode) {
        synchronized (tasks) {
            // A null list adds nothing.
            int total = items == null ? 0 : items.size();
            for (int i = 0; i < total; i++) {
                DownloadItem item = items.get(i);
                // A chapter whose paint file is already on disk is skipped, as is a chapter
                // already queued, so the first item for an index wins. For example, if chapter 3's
                // file exists and chapter 4 is already queued, neither is added or registered.
                if (FILE.isExist(PATH.getPaintPath(cartoonPath, String.valueOf(item.chapterIndex)))) {
                    continue;
                }
                if (tasks.containsKey(item.chapterIndex)) {
                    continue;
                }
                // mode 2：以暂停状态加入；mode 3：以等待状态加入
                switch (mode) {
                    case 3:
                        item.queue();
                        break;
                    case 2:
                        item.pause();
                        break;
                }
                // Only items actually added register their page URL.
                PaintHeadCache.getInstance().putPage(item.cartoonId, item.chapterIndex, item.url);
                tasks.put(item.chapterIndex, item);
            }
        }
    }


    private void pauseExtra() {
        // Downloading and finished items are skipped. The count is recomputed for each item, so if
        // start marks an item as downloading, every later item is queued. For example, with
        // chapters 1 and 2 both paused, chapter 1 starts and chapter 2 waits.
        synchronized (tasks) {
            Iterator<Map.Entry<Integer, DownloadItem>> iterator = tasks.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, DownloadItem> entry = iterator.next();
                DownloadItem item = entry.getValue();
                DOWNLOAD_INFO info = item.getDownloadInfo();
                if (info.downloadStatus == 4) {
                    continue;
                }
                if (info.downloadStatus == 1) { // 跳过正在下载的
                    continue;
                }
                int limit = 1;
                boolean canStart = limit - countDownloading() > 0;
                if (canStart) {
                    item.start(); // 可以开始下载
                } else {
                    item.queue(); // 不可以，则加入等待
                }
            }
        }
    }

    private void removeAll() {
        synchronized (tasks) {
            Iterator<Map.Entry<Integer, DownloadItem>> iterator = tasks.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, DownloadItem> entry = iterator.next();
                DownloadItem item = entry.getValue();
                // The entry is removed through the iterator so the TreeMap can be changed during
                // the scan. The head task is cancelled for every chapter, but only unfinished
                // items are cancelled.
                iterator.remove();
                CartoonHeadManager.getInstance().cancelTask(PATH.getCartoonPaintHeadPath(cartoonPath, String.valueOf(item.chapterIndex)));
                if (item.getDownloadInfo().downloadStatus == 4) {
                    continue;
                }
                item.cancel(); // 取消下载
            }
        }
    }

    private void dropTask(int chapterIndex) {
        synchronized (tasks) {
            // The item is removed without being cancelled.
            if (tasks.containsKey(chapterIndex)) {
                tasks.remove(chapterIndex);
            }
        }
    }

    private void pauseAll() {
        synchronized (tasks) {
            Iterator<Map.Entry<Integer, DownloadItem>> iterator = tasks.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, DownloadItem> entry = iterator.next();
                DownloadItem item = entry.getValue();
                DOWNLOAD_INFO info = item.getDownloadInfo();
                // Items with no download info are left as they are.
                if (info != null) {
                    if (info.downloadStatus == 4) {
                        continue;
                    }
                    item.pause(); // 暂停下载
                }
            }
        }
    }

    private void cancelTask(int chapterIndex) {
        synchronized (tasks) {
            // The head task is cancelled even when the chapter is not in this queue.
            CartoonHeadManager.getInstance().cancelTask(PATH.getCartoonPaintHeadPath(cartoonPath, String.valueOf(chapterIndex)));
            if (tasks.containsKey(chapterIndex)) {
                DownloadItem item = tasks.remove(chapterIndex);
                if (item != null) {
                    item.cancel(); // 取消下载
                }
            }
        }
    }

    private void toggleTask(int chapterIndex) {
        synchronized (tasks) {
            int limit = 1;
            // The free slot is checked once, before the item's status changes.
            boolean canBegin = limit - countDownloading() > 0;
            if (tasks.containsKey(chapterIndex)) {
                DownloadItem item = tasks.get(chapterIndex);
                if (item == null) {
                    return;
                }
                int status = item.getDownloadInfo().downloadStatus;
                switch (status) {
                    case 1:
                        // Pausing frees the slot, and startWaiting then starts the first waiting
                        // chapter.
                        item.pause();
                        startWaiting();
                        break;
                    case 4:
                        break;
                    case 3:
                        // With no free slot, a waiting item is paused, while a paused item below
                        // is queued. For example, a paused item while another downloads becomes
                        // waiting.
                        if (canBegin) {
                            item.start();
                        } else {
                            item.pause();
                        }
                        break;
                    case 2:
                        if (canBegin) {
                            item.start();
                        } else {
                            item.queue();
                        }
                        break;
                    default:
                        // Other statuses, such as an item that has not started yet, start or pause
                        // in the same way.
                        if (canBegin) {
                            item.start();
                        } else {
                            item.pause();
                        }
                        break;
                }
            }
        }
    }

    private void startWaiting() {
        LOG.I("Tasker", "---startWaiting----");
        synchronized (tasks) {
            int limit = 1;
            // Returns early when an item is already downloading, so the no-network pause below
            // never reaches a downloading item.
            int remaining = limit - countDownloading();
            if (remaining <= 0) {
                return;
            }
            Iterator<Map.Entry<Integer, DownloadItem>> iterator = tasks.entrySet().iterator();
            int started = 0;
            // Stops once the free slot is used. For example, with statuses 2, 3 and 3 and a
            // network, only the first waiting chapter starts.
            while (iterator.hasNext() && started < remaining) {
                Map.Entry<Integer, DownloadItem> entry = iterator.next();
                DownloadItem item = entry.getValue();
                // The network type is read again for each item. A value of -1 pauses every
                // unfinished item reached, and since nothing starts, the whole map is walked.
                int netType = DeviceInfor.getNetType(APP.getAppContext());
                DOWNLOAD_INFO info = item.getDownloadInfo();
                if (info == null) {
                    continue;
                }
                if (netType == -1 && info.downloadStatus != 4) {
                    item.pause(); // 无网络时强制暂停
                    continue;
                }
                if (info.downloadStatus == 3) {
                    started++; // 对于等待中的任务启动下载
                    item.start();
                }
            }
        }
    }

    public boolean containsTask(int chapterIndex) {
        // Reads the map without taking the lock.
        return tasks.containsKey(chapterIndex);
    }

    /** 启动首个等待中的任务（供外部主动触发） */
    public void startFirstWaiting() {
        synchronized (tasks) {
            Iterator<Map.Entry<Integer, DownloadItem>> iterator = tasks.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, DownloadItem> entry = iterator.next();
                DownloadItem item = entry.getValue();
                // Only the first waiting chapter is considered. The loop breaks after it even if
                // no slot was free, so later waiting items are not tried.
                if (item.getDownloadInfo().downloadStatus != 3) {
                    continue;
                }
                int limit = 1;
                if (limit - countDownloading() > 0) {
                    item.start();
                }
                break;
            }
        }
    }
}
