/*
 * Measures how long a book is read or listened to, and reports that time as analytics events.
 * start() and pause() mark segments on the uptime clock, and each closed segment is added to
 * mSavedDuration. event() adds any running segment, builds a "reading_time" map and a JSON record,
 * then removes the instance from activeReads and resets it. Chained setters fill in the book,
 * chapter and play details before start. start() registers the instance in the static activeReads
 * list, so eventOnCrach can report every open session. A pause longer than an hour makes the next
 * start() report the old session first, and sessions under 30 seconds are never reported.
 */
package com.torbedor.iReader.task;

import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import analytics.EventTopics;

import common.StringUtil;

import org.json.JSONObject;

@VersionCode(17310000)
public class ReadDuration implements IDuration {

    public static final String READ_TYPE_COMMON = "read";
    public static final String READ_TYPE_TTS = "TTS";
    public static final String READ_TYPE_LISTEN = "listen";
    public static final String READ_TYPE_CLUB = "club";
    public static final String PLAY_TYPE_ONLINE = "online";
    public static final String PLAY_TYPE_LOCAL = "local";
    /**
     * 30 * 1000 ms is 30 seconds; a total below this makes isValidDuration false, so buildEventMap
     * returns null and event() sends nothing.
     */
    public static final int TIME_READ_VALID = 30 * 1000; // 读书时长有效
    /**
     * Used by isPauseExpired as the pause limit, and by toString to show uptime values as whole
     * hours.
     */
    public static final long HOUR = 60 * 60 * 1000; // 1小时
    public static final long HOURS_24 = 24 * 60 * 60 * 1000; // 24小时
    /**
     * Holds sessions from start() until event(). The list is a CopyOnWriteArrayList, so
     * eventOnCrach loops over a snapshot while each event() call removes its own entry from the
     * live list.
     */
    public static List<ReadDuration> activeReads = new CopyOnWriteArrayList<>();//被激活的Reads

    public String mBookId = "0";
    /**
     * LinkedHashSet keeps chapters in first-added order with no duplicates, so appending c1, c2
     * and c1 again joins to "c1,c2".
     */
    public Set<String> mChapterSet = new LinkedHashSet<>();
    public String mBookType = "";
    public String mReadType = "";
    public String mPlayType = "";

    public String mProgramId = "";

    public int mBookSrc = -1;
    public long mOpenBookBeginTime = 0; //书籍打开time
    public long mBeginTime = 0; //计时开始的 uptime，暂停时归零
    public long mSavedDuration = 0; //已累计的 duration；clear 时归零
    public long mReadDuration; //上报时的duration
    /**
     * Uptime of the last pause(); it is 0 when never paused or after clear(). start() compares it
     * with the current uptime to detect an expired pause.
     */
    public long mPauseTime = 0;

    /**
     * Queue config used by trigUploadReadDuration. It has a cache size of 1 and an HTTP report
     * right after each file write.
     */
    public static EventConfig readDurationConfig =
            new EventConfig.Builder()
                    .setLogPath(FILE.getEventDir(".mob_analysis_read_duration"))
                    .setCacheSize(1)
                    .setMinFileSize(1)
                    .setScene(8)
                    .setTopic(EventTopics.readDurationTopic)
                    .setAtOnceReportHttpAfterWriteFile(true)
                    .setQueueCustomConfig(true)
                    .build();

    public static EventConfig sukanEventConfig = new EventConfig.Builder()
            .setLogPath(FILE.getEventDir(".mob_analysis_read_duration_sukan"))
            .setCacheSize(1)
            .setMinFileSize(1)
            .setScene(8)
            .setTopic(EventTopics.sukanTopic)
            .setAtOnceReportHttpAfterWriteFile(true)
            .setQueueCustomConfig(true).build();

    /**
     * Supplies both the topic and the config for the real-time JSON send in uploadEvent.
     */
    public static EventConfig sukanNewEventConfig = new EventConfig.Builder()
            .setLogPath(FILE.getEventDir(".mob_analysis_read_duration_sukan_new"))
            .setCacheSize(1)
            .setMinFileSize(1)
            .setScene(8)
            .setTopic(EventTopics.sukanTopic)
            .setAtOnceReportHttpAfterWriteFile(true)
            .setQueueCustomConfig(true).build();

    /**
     * Optional JSON text; uploadEvent copies its id, name, cate_id, cate_name and source into an
     * "ext" object.
     */
    public String moreJson = "";

    public ReadDuration() {
        // init() calls clear(), so every new instance starts with zeroed timers, book id "0" and
        // src -1.
        init();
    }

    public static void trigUploadReadDuration() {
        // Asks BEvent to start its upload timer for the queue behind readDurationConfig.
        BEvent.trigUploadTimer(0, 2, readDurationConfig);
    }

    public static void eventOnCrach() {
        // Reports every open session with the crash flag. Each event() call removes the instance,
        // which does not disturb this loop over the list's snapshot.
        for (ReadDuration read : activeReads) {
            if (read != null) {
                read.event(true);
            }
        }
    }

    public static ReadDuration create() {
        return new ReadDuration();
    }

    public ReadDuration setBookId(String bookId) {
        mBookId = bookId;
        return this;
    }

    public ReadDuration setReadType(String type) {
        mReadType = type;
        return this;
    }

    public ReadDuration setBookType(String type) {
        mBookType = type;
        return this;
    }

    public ReadDuration setBookSrc(int src) {
        mBookSrc = src;
        return this;
    }

    public ReadDuration setMoreJson(String moreJson) {
        this.moreJson = moreJson;
        return this;
    }

    public ReadDuration appendChapter(String chapterId) {
        // Null or empty ids are ignored, so they never add empty entries to the "cid" list.
        if (!TextUtils.isEmpty(chapterId)) {
            mChapterSet.add(chapterId);
        }
        return this;
    }

    public ReadDuration appendChapter(String bookId, String chapterId) {
        // Overwrites any earlier book id, so chapters gathered so far are reported under the new
        // id.
        setBookId(bookId);
        appendChapter(chapterId);
        return this;
    }

    public ReadDuration appendPlayParam(String playType, String programId) {
        this.mPlayType = playType;
        this.mProgramId = programId;
        return this;
    }

    @Override
    public void init() {
        clear();
    }

    @Override
    public void pause() {
        // The pause time is recorded even when not running, so a later start() can still judge
        // expiry. Example: begin at 10,000 and pause at 70,000 adds 60,000 ms to mSavedDuration.
        mPauseTime = currentUptime();
        // Not running means there is no open segment; returning here stops a second pause() from
        // adding the same time twice.
        if (mBeginTime == 0) {
            return;
        }
        long delta = mPauseTime - mBeginTime;
        mSavedDuration += delta;

        if (mBeginTime == 0) {
            CrashHandler.throwCustomCrash(new Exception("ReadDurationZeroException --> " + this.toString()));
        }
        // Zeroing marks the session as not running, so getFinalReadDuration uses only the saved
        // total.
        mBeginTime = 0;
        recordState("pause", null);
    }

    @Override
    public void start() {
        // If already running, start() returns without resetting mBeginTime, which would otherwise
        // drop the open segment.
        if (inInReading()) {
            return;
        }
        // Example: paused at uptime 1,000,000 and restarted at 4,700,000 gives a 3,700,000 ms gap,
        // which is more than HOUR. The old session is reported and cleared, so the code below
        // opens a fresh one.
        if (isPauseExpired(mPauseTime)) {
            event(false);
        }

        if (mOpenBookBeginTime == 0) {
            // Wall-clock open time is set only on the first start() of a session, and pauses keep
            // it.
            mOpenBookBeginTime = DATE.getFixedTimeStamp();
        }

        // The uptime clock is unaffected by changes to the wall clock, and it does not advance
        // during deep sleep.
        mBeginTime = currentUptime();

        if (TextUtils.isEmpty(mBookId)) {
            mBookId = "0";
        }
        // The contains check keeps one entry per instance, even after repeated starts following a
        // pause.
        if (!activeReads.contains(this)) {
            activeReads.add(this);
        }
        recordState("start", null);
    }

    /**
     * 结束阅读
     */
    public synchronized void clear() {
        // Resets the timers, book id, book type, src and chapters. It leaves mReadType, mPlayType,
        // mProgramId, moreJson and mReadDuration as they are, so these carry into the next
        // session.
        recordState("clear", null);
        mOpenBookBeginTime = 0;
        mBeginTime = 0;
        mSavedDuration = 0;
        mPauseTime = 0;

        mBookId = "0";
        mBookType = "";

        mBookSrc = -1;
        mChapterSet.clear();
    }

    @Override
    public void event(boolean isCrash) {
        // This is null when the session never started or lasted under 30 seconds; the instance is
        // then only unregistered and cleared.
        ArrayMap<String, String> tempMap = buildEventMap(isCrash);
        if (tempMap != null) {
            BEvent.event("reading_time", tempMap, false);
            tempMap.put("station_uid", "YOUR_STATION_UID");
            tempMap.remove("play_type");
            // uploadEvent rebuilds the map from the fields, so it must run before clear() below.
            uploadEvent(moreJson, isCrash);
            recordState("event", tempMap);
        }
        // These run whether or not anything was reported, so every event() call ends the session.
        activeReads.remove(this);
        clear();
    }

    /**
     * 真实的阅读时长
     */
    public long getFinalReadDuration() {
        // The result is the saved total plus any open segment. Example: saved 60,000, begin
        // 100,000 and now 145,000 give 105,000 ms.
        long readDuration = 0;
        if (mBeginTime == 0) {
            readDuration = mSavedDuration;
        } else {
            long now = currentUptime();
            long delta = now - mBeginTime;
            readDuration = mSavedDuration + delta;
        }
        return readDuration;
    }

    /**
     * 是否正在阅读
     */
    public boolean inInReading() {
        return mBeginTime == 0 ? false : true;
    }

    private ArrayMap<String, String> buildEventMap(boolean isCrash) {
        // An open time of 0 means start() never ran since the last clear, so there is nothing to
        // report.
        if (mOpenBookBeginTime == 0) {
            return null;
        }
        long currentDuration = getFinalReadDuration();
        // Stores the measured total, which toString shows later. When a play type is set, each
        // call below also fires a click event.
        mReadDuration = currentDuration;
        if (!isValidDuration(mReadDuration)) {
            return null;
        }
        ArrayMap<String, String> tempMap = new ArrayMap<String, String>();
        // "begintime" is the wall-clock open time; "readtime" is the summed uptime in
        // milliseconds.
        tempMap.put("begintime", String.valueOf(mOpenBookBeginTime));
        tempMap.put("readtime", String.valueOf(mReadDuration));
        tempMap.put("bookid", mBookId);
        tempMap.put("tg", mBookType);
        tempMap.put("type", mReadType);
        tempMap.put("cid", joinChapters());

        // -1 is the cleared value, so "src" appears only after setBookSrc was given another value.
        if (mBookSrc != -1) {
            tempMap.put("src", String.valueOf(mBookSrc));
        }

        //crash
        if (isCrash) {
            tempMap.put("crash_mark", "true");
        }

        if (!TextUtils.isEmpty(mPlayType)) {
            tempMap.put("play_type", mPlayType);

            ArrayMap<String, String> durationMap = new ArrayMap<String, String>();
            // Only the club and listen read types get a biz_type; any other type sends the click
            // event without one.
            if (READ_TYPE_CLUB.equals(mReadType)) {
                durationMap.put("biz_type", "knowledge_pay");
            } else if (READ_TYPE_LISTEN.equals(mReadType)) {
                durationMap.put("biz_type", "treader");
            }

            durationMap.put("page_type", "detail");
            durationMap.put("page_key", mBookId);
            durationMap.put("cli_res_type", "eff_play");
            durationMap.put("play_mode", mPlayType);
            durationMap.put("cli_res_id", mProgramId);
            BEvent.clickEvent(durationMap, true, null);
        }

        return tempMap;
    }

    private void uploadEvent(String jsonString, boolean isCrash){
        try {
            // Starts from a fresh map of the same fields. A non-empty moreJson without "id" still
            // yields an empty "ext" object. Any exception, such as unparsable moreJson, is
            // swallowed, and then no JSON event is sent.
            ArrayMap<String, String> tempMap = buildEventMap(isCrash);
            JSONObject playInfo = null;
            if (!StringUtil.isEmpty(jsonString)) {
                playInfo = new JSONObject();
                com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(jsonString);
                if (jsonObject.containsKey("id")) {
                    playInfo.put("id", jsonObject.getString("id"));
                    playInfo.put("name", jsonObject.getString("name"));
                    playInfo.put("cate_id", jsonObject.getString("cate_id"));
                    playInfo.put("cate_name", jsonObject.getString("cate_name"));
                    playInfo.put("source", jsonObject.getString("source"));
                }
            }
            tempMap.put("station_uid", "YOUR_STATION_UID");
            // Every backslash is stripped from the serialized text, so escaped characters such as
            // "\/" go out unescaped.
            String json = buildJson(tempMap, playInfo).replace("\\", "");
            BEvent.eventReal(sukanNewEventConfig.getTopic(), json, sukanNewEventConfig);
        }catch (Exception e){

        }
    }

    /**
     * Copies only entries with a non-empty key and a non-null value. It nests playInfo as "ext"
     * and falls back to "{}" if JSON building throws.
     */
    private String buildJson(Map<String, String> map, JSONObject playInfo) {

        try {
            JSONObject jsonObject = new JSONObject();
            if (map != null && !map.isEmpty()) {
                Set<Map.Entry<String, String>> entries = map.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    if (!TextUtils.isEmpty(entry.getKey()) && entry.getValue() != null) {
                        jsonObject.put(entry.getKey(), entry.getValue());
                    }
                }
            }

            if (playInfo != null) {
                jsonObject.put("ext", playInfo);
            }
            return jsonObject.toString();
        } catch (Exception e) {
        }
        return "{}";
    }

    // 状态记录，空实现
    private void recordState(String tag, Map map) {
    }

    private String joinChapters() {
        // An empty set gives "", so "cid" is always present in the map.
        if (mChapterSet.size() == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        String cd;
        int size = mChapterSet.size();
        String[] ids = mChapterSet.toArray(new String[size]);
        for (int i = 0; i < size; i++) {
            cd = ids[i];
            if (i != 0) {
                builder.append(",");
            }
            builder.append(cd);
        }
        return builder.toString();
    }

    private long currentUptime() {
        return SystemClock.uptimeMillis();
    }

    /**
     * pause 超时 被丢弃，进行event
     */
    private boolean isPauseExpired(long pauseTime) {
        // 0 means no pause since the last clear, which never counts as expired.
        if (pauseTime == 0) {
            return false;
        }
        long now = currentUptime();
        long delta = now - pauseTime;
        boolean isExpired = delta > HOUR;
        return isExpired;
    }

    /**
     * 过少的时长无效
     */
    private boolean isValidDuration(long duration) {
        // A boundary example: 29,999 ms is dropped and 30,000 ms is reported.
        return duration >= TIME_READ_VALID;
    }


    @Override
    public String toString() {
        // mBeginTime and mPauseTime are uptime values divided by HOUR with integer division, so
        // 7,300,000 shows as "2h".
        return "ReadDuration{" +
                super.toString() +
                ", mOpenBookBeginTime=" + DATE.getDateYMDHMS(mOpenBookBeginTime) +
                ", mBookId='" + mBookId + '\'' +
                ", mProgramId='" + mProgramId + '\'' +
                ", mBookType='" + mBookType + '\'' +
                ", mReadType='" + mReadType + '\'' +
                ", mPlayType='" + mPlayType + '\'' +
                ", mBeginTime=" + mBeginTime / (HOUR) + "h," +
                " mSavedDuration=" + mSavedDuration +
                ", mReadDuration=" + mReadDuration +
                ", mPauseTime=" + mPauseTime / (HOUR) + "h" +
                ", mChapterSet=" + mChapterSet +
                '}';
    }
}
