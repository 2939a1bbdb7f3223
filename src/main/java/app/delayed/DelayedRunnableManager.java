/*
 * Holds runnables in named groups and runs them when runGroup is called with that group's id,
 * rather than when they are posted. schedule creates a DelayedRunnable with a run limit, a
 * main-process restriction and a choice between the caller's thread and a shared five-thread pool
 * with a delay; post and postDelayed are fixed presets of it. runGroup executes entries still
 * allowed to run and prunes exhausted ones. While disabled, scheduled runnables run at once and
 * runGroup does nothing.
 */
package app.delayed;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DelayedRunnableManager {
    /**
     * Group ids passed to post and runGroup; entries run only when their exact id is given.
     */
    public static final String groupIdBookshelfWindowFocus = "group_id_activitybookshelf_onwindowfocuschanged";
    public static final String groupIdBeforeBusinessProxy = "group_id_before_using_businessproxy";
    public static final String groupIdTtadSdkInit = "group_id_ttad_sdk_init";
    public static final String groupIdWeiboSdkInit = "group_id_weibo_sdk_init";
    public static final String TAG = "DelayedRunnableManager";
    public static volatile DelayedRunnableManager instance;
    public boolean enabled = true;
    public HashMap<String, ArrayList<DelayedRunnable>> groups = new HashMap<>();
    public ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(5);

    public class DelayedRunnable {
        public String groupId;
        public int runCount = 0;
        public int maxRuns = 0;
        public Runnable task;
        public boolean mainProcessOnly = true;
        public boolean sync = false;
        public long delayMillis = 0L;

        public DelayedRunnable() {
        }

        public void execute() {
            LOG.I(TAG, "runnable ready to execute, groupId = " + this.groupId + ", runnable = " + this.task);
            LOG.I(TAG, this.sync ? "sync" : "async by thread pool");
            // Sync entries run on the thread calling runGroup and ignore delayMillis; async ones
            // are only queued, yet runCount rises immediately.
            if (this.sync) {
                LOG.I(TAG, "runnable executing sync");
                this.task.run();
            } else {
                LOG.I(TAG, "runnable executing async by thread pool");
                scheduler.schedule(this.task, delayMillis, TimeUnit.MILLISECONDS);
            }
            ++this.runCount;
        }

        public boolean isExhausted() {
            return this.runCount >= this.maxRuns;
        }

        public boolean canRun(String str) {
            // A main-process-only entry is refused in other processes but keeps its remaining
            // runs.
            if (!TextUtils.isEmpty(str) && this.groupId.equals(str)) {
                if (this.mainProcessOnly && !APP.isMainProcess()) {
                    return false;
                }
                return this.runCount < this.maxRuns;
            }
            return false;
        }
    }

    public static DelayedRunnableManager getInstance() {
        if (instance == null) {
            synchronized (DelayedRunnableManager.class) {
                if (instance == null) {
                    instance = new DelayedRunnableManager();
                }
            }
        }
        return instance;
    }

    public void runGroup(String str) {
        if (enabled && !TextUtils.isEmpty(str) && groups.containsKey(str)) {
            // An entry run in this pass is removed only on a later pass, when canRun fails and
            // isExhausted holds. Example: post, then runGroup twice; the first pass runs it
            // (runCount 1 of 1), the second removes it. An entry with maxRuns 0 is removed on the
            // first pass without running.
            Iterator<DelayedRunnable> it = groups.get(str).iterator();
            while (it.hasNext()) {
                DelayedRunnable next = it.next();
                if (next.canRun(str)) {
                    next.execute();
                } else if (next.isExhausted()) {
                    it.remove();
                }
            }
        }
    }

    public boolean post(String str, Runnable runnable) {
        // One run, main process only, on the calling thread when the group runs.
        return schedule(str, runnable, 1, true, true, 0L);
    }

    /**
     * Runs once, main process only, on the shared pool after delayMillis once the group runs.
     */
    public boolean postDelayed(String str, Runnable runnable, long delayMillis) {
        return schedule(str, runnable, 1, true, false, delayMillis);
    }

    /**
     * i is the maximum number of runs. A null runnable or empty id returns false, as does the same
     * runnable instance already in the group, compared by reference, even a finished entry not yet
     * pruned.
     */
    public boolean schedule(String str, Runnable runnable, int i, boolean mainProcessOnly, boolean sync, long delayMillis) {
        if (!TextUtils.isEmpty(str) && runnable != null) {
            // When disabled, the runnable runs now on the caller's thread and nothing is stored.
            if (!enabled) {
                runnable.run();
                return true;
            } else if (!groups.containsKey(str) || groups.get(str).stream().noneMatch(d -> d.task == runnable)) {
                LOG.I(TAG, "runnable scheduled, groupId = " + str + ", runnable = " + runnable);
                DelayedRunnable delayedRunnable = new DelayedRunnable();
                delayedRunnable.groupId = str;
                delayedRunnable.task = runnable;
                delayedRunnable.maxRuns = i;
                delayedRunnable.mainProcessOnly = mainProcessOnly;
                delayedRunnable.sync = sync;
                delayedRunnable.delayMillis = delayMillis;

                if (groups.containsKey(str)) {
                    groups.get(str).add(delayedRunnable);
                } else {
                    ArrayList<DelayedRunnable> arrayList = new ArrayList<>();
                    arrayList.add(delayedRunnable);
                    groups.put(str, arrayList);
                }
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public void setEnabled(boolean enabled2) {
        enabled = enabled2;
    }

    /**
     * Drops all pending entries; async entries can no longer be handed to the pool afterwards.
     */
    public void shutdown() {
        groups.clear();
        scheduler.shutdown();
    }
}
