/*
 * Keeps each book's in-memory highlight store limited to a window of chapters around the current
 * one. Chapters that leave the window are saved to the local database, and window chapters the
 * store lacks are loaded back from it. enqueueLoad strips out-of-window entries from the store on
 * the caller's thread and queues a task. The single WorkerThread then writes those entries,
 * queries what the window is missing, and posts the merge and the callback to the main thread. A
 * remove task deletes the window's chapters from both the DAO and the database and ends the
 * worker; cancel ends it by interrupting.
 */
package app.feedback;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import app.idea.IdeaDao;
import ideadb.IdeaDatabase;

import reader.highlight.HighLightPosition;
import reader.highlight.HighLightStore;

/**
 * 划线本地存储相关缓存管理
 */
public class IdeaCacheManager {

    public static           int                         NO_OFFSET = -1;
    /**
     * PRE_COUNT and POST_COUNT set how many chapters before and after the current one stay in
     * memory; with both at 1 and chapter 5, the window is 4 to 6. They are static and non-final,
     * so a change applies to every instance.
     */
    public static           int                         PRE_COUNT = 1;
    public static           int                         POST_COUNT = 1;
    /**
     * Checked only by the enqueue methods; tasks already queued still run after it is cleared.
     */
    public                  boolean                     enabled   = true;
    public                  WorkerThread                worker;
    public                  BookItem                    book;
    public                  Handler                     mainHandler;
    /**
     * Unbounded queue; the worker blocks in take until a task arrives, so tasks are processed one
     * at a time in arrival order.
     */
    public                  LinkedBlockingQueue<IdeaTask> taskQueue;

    public IdeaCacheManager(BookItem book) {
        this.book = book;
        boolean ideaClosed = 1 == 0;
        if (ideaClosed) {
            return;
        }
        mainHandler = new Handler(Looper.getMainLooper());
        taskQueue = new LinkedBlockingQueue<>();
        worker = new WorkerThread();
        worker.setName("IdeaCacheThread");
        // A failed start is swallowed; tasks can still be queued but nothing consumes them.
        try {
            worker.start();
        } catch (Exception e) {
            // ignore
        }
    }

    public void enqueueLoad(HighLightStore source, int chapterIndex, boolean fromUser,
            IdeaStore.IdeaLoadCallback callback, boolean notifyCallback) {

        boolean isIdeaOn = SPHelper.getInstance().isIdeaSwitchOn();
        // Returns without queuing when the manager is disabled, the idea switch is off, or the
        // store has no counts map, so no callback fires in those cases.
        if (!enabled || !isIdeaOn || null == source || null == source.getParagraphCounts()) {
            return;
        }
        IdeaTask task = new IdeaTask();
        task.chapterIndex = chapterIndex;
        task.fromUser = fromUser;
        task.source = source;
        task.timestamp = System.currentTimeMillis();
        // Extraction happens now, on the caller's thread, so the store loses out-of-window entries
        // at once, though they reach the database only later on the worker.
        task.ideas = extractOutOfRange(source, chapterIndex);
        task.callback = callback;
        task.notifyCallback = notifyCallback;

        taskQueue.add(task);
    }

    /**
     * Unlike enqueueLoad, this does not consult the idea switch; only enabled is checked.
     */
    public void enqueueRemove(int chapterIndex) {
        if (!enabled) {
            return;
        }
        IdeaTask task = new IdeaTask();
        task.chapterIndex = chapterIndex;
        task.timestamp = System.currentTimeMillis();
        task.removeOnly = true;
        taskQueue.add(task);
    }

    public void cancel() {
        if (null != worker) {
            // The interrupt makes the blocking take throw InterruptedException, which ends the
            // worker loop.
            worker.interrupt();
        }
    }

    private ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> extractOutOfRange(HighLightStore source, int chapterIndex) {
        if (null != source && null != source.getParagraphCounts()) {
            ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> ideas = new ConcurrentHashMap<>();
            Iterator<Integer> iterator = source.getParagraphCounts().keySet().iterator();
            while (iterator.hasNext()) {
                int index = iterator.next();
                // Example: with chapterIndex 5, key 8 gives offset 3, which is above POST_COUNT,
                // so it is moved out; key 4 gives -1, which is not below -PRE_COUNT, so it stays.
                int offset = index - chapterIndex;
                if (offset > POST_COUNT || offset < -PRE_COUNT) {
                    ideas.put(index, source.getParagraphCounts().get(index));
                    // Removes the key through the key-set iterator of the map returned by
                    // getParagraphCounts; the moved value was already copied into ideas above.
                    iterator.remove();
                }
            }
            return ideas;
        }
        // Null means nothing to write; writeIdeasToDb returns at once on null or empty.
        return null;
    }

    private void writeIdeasToDb(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> ideas, boolean fromUser) {

        if (null == ideas || ideas.size() == 0) {
            return;
        }
        Iterator<Integer> iterator = ideas.keySet().iterator();

        List<HighLightPosition> list = new ArrayList<>();
        List<Integer> list2 = new ArrayList<>();
        while (iterator.hasNext()) {
            int para = iterator.next();
            ConcurrentHashMap<Double, Integer> map = ideas.get(para);
            // The key is recorded even when its inner map is null, so that chapter's stored rows
            // are deleted with nothing inserted in their place.
            list2.add(para);
            if (null == map) {
                continue;
            }
            Set<Double> set2 = map.keySet();
            for (Double offset : set2) {
                Integer index = map.get(offset);
                HighLightPosition highLightPosition = new HighLightPosition();
                highLightPosition.chapterId = book.mBookID;
                highLightPosition.paragraphId = para;
                highLightPosition.offset = offset;
                highLightPosition.isIdea = fromUser;
                // An offset with no index is stored with index 0.
                highLightPosition.index = index != null ? index : 0;
                list.add(highLightPosition);
            }
        }
        // Deletion of every collected key runs before the insert, so the stored rows for these
        // keys end up matching the evicted in-memory set.
        IdeaDatabase.getInstance().deleteChapters(book.mBookID, fromUser, list2.toArray(new Integer[list2.size()]));
        IdeaDatabase.getInstance().insert(list);
    }

    /**
     * 查询并返回当前位置前后范围内、尚未缓存的划线信息
     */
    private ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> queryIdeas(HighLightStore source, int chapterIndex, boolean fromUser) {

        List<Integer> list = new ArrayList<>();
        // Collects only window indices the store does not already hold; for chapter 5 with 5
        // cached, it queries 4 and 6. There is no lower bound, so chapter 0 also asks for -1.
        for (int index = chapterIndex - PRE_COUNT; index <= chapterIndex + POST_COUNT; index++) {
            boolean contain = source.containsParagraph(index);
            if (!contain) {
                list.add(index);
            }
        }
        return IdeaDatabase.getInstance().queryChapters(book.mBookID, fromUser, list.toArray(new Integer[list.size()]));
    }

    /**
     * 查询本地划线信息的线程 Thread
     */
    public class WorkerThread extends Thread {

        @Override
        public void run() {

            while (true) {
                try {

                    // Priority is reset to background before each blocking take.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    IdeaTask task = taskQueue.take();
                    int currentChapterIndex = task.chapterIndex;
                    boolean isIdea = task.fromUser;
                    IdeaStore.IdeaLoadCallback callback = task.callback;
                    HighLightStore source = task.source;

                    // 删除任务处理完后线程结束
                    boolean removeOnly = task.removeOnly;
                    if (removeOnly) {
                        List<Integer> chapters = new ArrayList<>();
                        for (int i = currentChapterIndex - PRE_COUNT; i <= currentChapterIndex + POST_COUNT; i++) {
                            // Only indices above 0 are removed, so for chapter 1 with the default
                            // window, the list is 1 and 2.
                            if (i > 0) {
                                chapters.add(i);
                            }
                        }
                        IdeaDao.getInstance().removeChapters(book.mBookID, chapters);
                        IdeaDatabase.getInstance().removeChapterIds(book.mBookID, chapters);
                        // Leaving the loop ends the thread; tasks queued after a remove task are
                        // never taken.
                        break;
                    }

                    ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> ideas = task.ideas;
                    writeIdeasToDb(ideas, isIdea);

                    final ConcurrentHashMap result = queryIdeas(source, currentChapterIndex, isIdea);

                    final HighLightStore innerHighLightStore = source;
                    final IdeaTask finalTask = task;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            if (null != result && result.size() > 0) {
                                Iterator<Integer> iterator = result.keySet().iterator();
                                Integer chapterIndex = null;
                                if (iterator.hasNext()) {
                                    // Only the first key of the query result is examined.
                                    chapterIndex = iterator.next();
                                }
                                // If the store already holds that first key, the whole result is
                                // skipped, including any other chapters it carries.
                                if (null == innerHighLightStore.getParagraphCounts() || !innerHighLightStore.getParagraphCounts().containsKey(chapterIndex)) {
                                    innerHighLightStore.putParagraphCounts(result);
                                }
                            }

                            // The callback fires whenever the query returned a non-null map and
                            // the task allows it, always with true, even if the map is empty.
                            if (result != null && null != callback && finalTask.notifyCallback) {
                                List<Integer> list = new ArrayList();
                                Set<Integer> set2 = result.keySet();
                                for (Integer value : set2) {
                                    list.add(value);
                                }
                                callback.onLoaded(true, list);
                            }
                        }
                    });

                } catch (InterruptedException e) {
                    LOG.e(e);
                    break;
                } catch (Exception e2) {
                    LOG.e(e2);
                }
            }
        }
    }

    public class IdeaTask {

        public int chapterIndex;
        public boolean fromUser;

        public IdeaStore.IdeaLoadCallback callback;
        public HighLightStore source;

        public boolean removeOnly;
        /**
         * Defaults to true, so load tasks report unless the caller passes false; remove tasks
         * carry no callback.
         */
        public boolean notifyCallback = true;

        public long timestamp;
        public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> ideas;
    }
}
