/*
 * Records reading time and feature usage per user through ReadTimeDbAdapter, and uploads the
 * stored data to the account task-report URL. Work runs on BackgroundExecutor. While an upload is
 * in flight (the uploading flag), new records wait in memory queues instead of going to the
 * database. Every end of an upload, whether success, failure, empty data or exception, calls
 * flushAllTasks. It writes the queued records to the database and clears the flag. The enqueue and
 * flush methods are synchronized on the instance, so a record cannot slip into a queue after it
 * was drained.
 */
package com.torbedor.iReader.task;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import app.readtime.ReadTimeDbAdapter;

import readtask.FeatureRecord;
import readtask.ReadTask;
import readtask.ReadTimeUtil;

import executor.BackgroundExecutor;

import network.HttpPoster;
import network.HttpListener;

public class TaskMgr {
    public static final String TAG = "TaskMgr";
    /**
     * A single shared instance is created eagerly and returned by getInstance.
     */
    public static TaskMgr sInstance = new TaskMgr();

    /**
     * These queues hold records only while uploading is set; flushAllTasks drains them into
     * today's durations, history durations and feature records.
     */
    public Queue<ReadTask> readTaskQueue;
    public Queue<ReadTask> pendingTaskQueue;
    public Queue<FeatureRecord> featureTaskQueue;

    /**
     * volatile so the flag written on executor threads is seen by callers such as addReadTask on
     * other threads.
     */
    public volatile boolean uploading;

    public TaskMgr() {
        readTaskQueue = new LinkedList<ReadTask>();
        pendingTaskQueue = new LinkedList<ReadTask>();
        featureTaskQueue = new LinkedList<FeatureRecord>();
    }

    public static TaskMgr getInstance() {
        return sInstance;
    }

    public void addReadTask(final String bookName, final String author, final int duration, final String bookPath) {
        // Without a logged-in user name nothing is recorded; an empty book name is stored as id
        // "0".
        final String userName = Account.getInstance().getUserName();
        if (TextUtils.isEmpty(userName)) {
            return;
        }
        String b = bookName;
        if (TextUtils.isEmpty(bookName))
            b = "0";
        final String readBookId = b;
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long curTime = getTimeStamp();
                    Date date = new Date(curTime);
                    int readDuration = duration;
                    // Seconds elapsed since the day began, for example 600 at 00:10:00. The
                    // duration is compared with this value, so it is in seconds.
                    int day = (int) ((curTime - DATE.getDayBegin(curTime)) / 1000);
                    int extra = 0;
                    ReadTask task = new ReadTask(date, userName, readBookId, bookPath, author, duration);
                    // When no upload is running, the seconds already stored for this task are
                    // added, so the split below is judged against the day's total.
                    if (!uploading) {
                        int totalDuration = ReadTimeDbAdapter.getInstance().getReadTimeSeconds(task);
                        readDuration += totalDuration;
                    }
                    // Time beyond what has elapsed today goes to yesterday. Example: day 600 and
                    // total 900 give today 600 and a task dated 86,400,000 ms (24 h) earlier with
                    // 300.
                    if (readDuration > day) {
                        extra = readDuration - day;
                        task.setDuration(day);
                        task.setFormat(ReadTimeUtil.getFormat(day));
                    } else {
                        task.setDuration(readDuration);
                        task.setFormat(ReadTimeUtil.getFormat(readDuration));
                    }
                    enqueueReadTask(task, uploading);
                    if (extra != 0) {
                        Date yesterday = new Date(curTime - 86400000L);
                        ReadTask yesterdayTask = new ReadTask(yesterday, userName, readBookId, bookPath, author, extra);
                        enqueueReadTask(yesterdayTask, uploading);
                    }
                    int realDuration = 0;
                    // The daily accumulated counter gets only this call's duration, capped at
                    // today's elapsed seconds, not the stored total. Example: duration 900 and day
                    // 600 give 600.
                    if(duration>day){
                        realDuration = day;
                    }else{
                        realDuration = duration;
                    }
                    ReadTask readTaskCopy = new ReadTask(date, userName, readBookId, bookPath, author, realDuration);
                    ReadTimeDbAdapter.getInstance().updateTodayAccumalateDuration(readTaskCopy);
                } catch (Throwable e) {
                    LOG.E(TAG, e.getMessage(), e);
                }
            }
        });
    }

    private long getTimeStamp() {
        return DATE.getFixedTimeStamp();
    }

    private synchronized void enqueueReadTask(ReadTask readTask, boolean movedTo) {
        // It queues only if the flag was set when the caller read it and is still set now. If the
        // upload finished meanwhile, the record goes straight to the database, and flushAllTasks
        // passes false to force that path.
        if (movedTo && uploading) {
            readTaskQueue.add(readTask);
        } else {
            ReadTimeDbAdapter.getInstance().updateTodayDuration(readTask);
        }
    }

    private synchronized void enqueuePendingTask(ReadTask readTask, boolean movedTo) {
        if (movedTo && uploading) {
            pendingTaskQueue.add(readTask);
        } else {
            ReadTimeDbAdapter.getInstance().updateHistoryDuration(readTask);
        }
    }

    private synchronized void enqueueFeatureTask(FeatureRecord readTask, boolean movedTo) {
        if (movedTo && uploading) {
            featureTaskQueue.add(readTask);
        } else {
            ReadTimeDbAdapter.getInstance().saveFeatureRecord(readTask);
        }
    }

    public void addFeatureTask(int feature) {
        Date date = new Date(getTimeStamp());
        // The record is sized by the adapter's feature column count. A lookup or save failure is
        // logged and the record dropped.
        FeatureRecord record = new FeatureRecord(date, ReadTimeDbAdapter.featureColumns.length);
        try {
            int featureValue = ReadTimeUtil.getFeatureValue(feature);
            String name = ReadTimeUtil.getFeatureKey(feature);
            record.setFeature(name, featureValue);
            enqueueFeatureTask(record, uploading);
        } catch (Throwable e) {
            LOG.E(TAG, e.getMessage());
        }
    }

    public void uploadTasks() {
        String name = Account.getInstance().getUserName();
        uploadTasks(name);
    }

    public void uploadTasks(final String userName) {
        // The flag is checked before scheduling and again on the executor thread, since an earlier
        // scheduled run may have set it in between.
        if (uploading) {
            return;
        }
        if (TextUtils.isEmpty(userName)) {
            return;
        }
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (uploading) {
                    return;
                }
                if (TextUtils.isEmpty(userName)) {
                    return;
                }
                uploading = true;
                uploadPostData(userName);
            }
        });

    }

    private synchronized void flushAllTasks() {
        // Each queue is drained with movedTo false, so every record is written to the database.
        ReadTask readTask = null;
        while ((readTask = readTaskQueue.poll()) != null) {
            enqueueReadTask(readTask, false);
        }

        while ((readTask = pendingTaskQueue.poll()) != null) {
            enqueuePendingTask(readTask, false);
        }

        FeatureRecord record = null;
        while ((record = featureTaskQueue.poll()) != null) {
            enqueueFeatureTask(record, false);
        }
        // The flag is cleared last, inside the same lock that enqueue methods take, so later
        // records go directly to the database.
        uploading = false;
    }

    private void clearTaskDb(String userName, String today, String postJson) {
        // Runs only after the server response passes isUploadSuccess. It resets today's feature
        // data and passes the posted JSON and user name to importReadTimeJson.
        ReadTimeDbAdapter.getInstance().resetFeatureTask(today);
        ReadTimeDbAdapter.getInstance().importReadTimeJson(postJson, userName);
        LOG.I(TAG, "task.db clear");
    }

    private void uploadPostData(final String userName) {
        try {
            // This "yyyy-MM-dd" string is captured now, so clearTaskDb resets the day the upload
            // began even if the response arrives after midnight.
            final String today = Util.getTimeFormatStr(new Date(getTimeStamp()), "yyyy-MM-dd");
            final String postJson = ReadTimeUtil.buildPostJson(userName);
            // With nothing to send, the queues are flushed at once so the flag does not stay set.
            if (TextUtils.isEmpty(postJson)) {
                flushAllTasks();
                LOG.I(TAG, "postJson is empty");
                return;
            }
            LOG.I(TAG, "postJson \n" + postJson);
            final Map<String, String> map = ReadTimeUtil.buildPostMap(userName, postJson);
            HttpPoster poster = new HttpPoster(new HttpListener() {
                @Override
                public void onHttpEvent(int event, Object data) {
                    // On 0 the queues are flushed and a failure is logged. On 5 the response text
                    // is checked. Any other code changes nothing, so the flag stays set until a 0
                    // or 5 arrives.
                    switch (event) {
                        case 0:
                            flushAllTasks();
                            LOG.E(TAG, "doUpload fail");
                            break;
                        case 5: {
                            if (ReadTimeUtil.isUploadSuccess((String) data)) {
                                clearTaskDb(userName, today, postJson);
                                // When needUploadAddBookshelf is set, the current wall-clock time
                                // is stored under this preference key after a successful upload.
                                if(APP.needUploadAddBookshelf)
                                {
                                    long cur = System.currentTimeMillis();
                                    SPHelper.getInstance().setLong("SP_LAST_UPLOAD_ADD_BOOKSHELF_TASK_DATE",cur);
                                }
                            }
                            // The flush runs whether or not the response counted as success, so
                            // queued records are never lost on a rejected upload.
                            flushAllTasks();
                            LOG.I(TAG, "do Uploading success\n");
                        }
                        break;
                        default:
                            break;
                    }
                }
            });
            poster.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_TASK_REPORT), map);
            LOG.I(TAG, "do Uploading");
        } catch (Exception e) {
            // An exception before or during posting also flushes, so uploading is not left true
            // and later uploads are not blocked.
            flushAllTasks();
            LOG.E(TAG, e.getMessage(), e);
        }
    }
}
