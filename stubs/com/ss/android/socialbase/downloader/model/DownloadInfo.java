package com.ss.android.socialbase.downloader.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ss.android.socialbase.downloader.constants.a;
import com.ss.android.socialbase.downloader.constants.b;
import com.ss.android.socialbase.downloader.constants.f;
import com.ss.android.socialbase.downloader.constants.h;
import com.ss.android.socialbase.downloader.exception.BaseException;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.download2.DownloadComponentManager;

/**
 * Stand-in for the outside downloader SDK's download record, written from the calls the project
 * makes on it (its members keep the SDK's obfuscated names). One download: id, url, name, folder,
 * status, byte counts, chunk count, mime, per-download settings JSON and its flags. The engine's
 * store saves it; it is Parcelable so that it crosses the download binder.
 */
public class DownloadInfo implements Parcelable {
    public int id;
    public String url;
    public String name;
    public String title;
    public String savePath;
    public String mimeType;
    public String settingsJson;
    public String extra;
    public String etag;
    public String userAgent;
    public String referer;
    public String fileExtension;
    public List<c> headers = new ArrayList<>();
    public List<String> backupUrls = new ArrayList<>();
    public volatile int status;
    public volatile long curBytes;
    public long totalBytes;
    public int chunkCount;
    public int retryCount = 5;
    public int priority;
    public long minProgressInterval;
    public long createTime;
    public boolean onlyWifi;
    public boolean allowSegment;
    public boolean forceRedownload;
    public boolean autoResume;
    public boolean needReuseChunk;
    public boolean chunkDowngradeRetry;
    public boolean showNotification;
    public boolean deleteCacheIfCheckFailed;
    public boolean isFirstDownload = true;
    public boolean isForbiddenRetry;
    public boolean successByCache;
    public boolean supportPartial = true;
    public boolean ignoreDataVerify;
    public boolean needHttpsToHttpRetry = true;
    public boolean isSaveTempFile;
    public boolean needRestartOnNet;
    public boolean isAutoResumed;
    public boolean isCompletedNotified;
    public boolean flushed;
    public boolean concurrentRead;
    public boolean onlyStatusByNet;
    public boolean notifyCompletedOnce;
    public boolean forceIgnoreRecommendSize;
    public boolean prepared;
    public int notificationVisibility = 1;
    public int realStatus;
    public a asyncHandleStatus = a.ASYNC_HANDLE_NONE;
    public b byteInvalidRetryStatus = b.BYTE_INVALID_RETRY_STATUS_NONE;
    public h retryDelayStatus = h.DELAY_RETRY_NONE;
    public f enqueueType = f.ENQUEUE_NONE;
    public BaseException failedException;
    public final JSONObject spData = new JSONObject();

    public DownloadInfo() {
    }

    /** Id (stable for url + folder). */
    public int speedLimit;
    public boolean cacheAllowed;

    /** The download's folder still exists. */
    public boolean o000oo0o() {
        // A null path counts as no folder.
        return savePath != null && new java.io.File(savePath).isDirectory();
    }

    /** The finished file's full path. */
    public String o00000OO() {
        // Null when either the folder or the name is unset.
        return savePath == null || name == null ? null : new java.io.File(savePath, name).getAbsolutePath();
    }

    /** The id, as the callbacks that carry it take it. */
    public long OoooOOo() {
        return id;
    }

    /** Bytes a second this download may take; 0 for no limit. */
    public void o00O00Oo(int speedLimit) {
        this.speedLimit = speedLimit;
    }

    public void o00OOOO(boolean cacheAllowed) {
        this.cacheAllowed = cacheAllowed;
    }

    public int o00Ooo() {
        return id;
    }

    public String o0000ooO() {
        return url;
    }

    /** The url a connection asks for. */
    public String Oooo0o0() {
        return url;
    }

    public String o000OOo() {
        return name;
    }

    public String o0000OOo() {
        return name;
    }

    public void o00OO0o0(String name) {
        this.name = name;
    }

    public String o0000o() {
        return title != null ? title : name;
    }

    public String o0000O0() {
        return savePath;
    }

    /** Folder of the file being written. */
    public String o0000o0O() {
        return savePath;
    }

    /** Name of the file being written (the target name with ".tp"). */
    public String o0000o0() {
        return name == null ? null : name + ".tp";
    }

    public String o0Oo0oo() {
        return mimeType;
    }

    public void o00Oo0O(String mimeType) {
        this.mimeType = mimeType;
    }

    /** Per-download settings JSON. */
    public String o000oOoO() {
        return settingsJson;
    }

    /** Executor group: 3 the serial pool, 4 the custom mix pool, else the mix pool. */
    public int OoooOoo() {
        // Read from spData, not from settingsJson; with no such key it is 2.
        return spData.optInt("executor_group", 2);
    }

    public String OoooOoO() {
        return "id=" + id + " url=" + url + " cur=" + curBytes + " total=" + totalBytes + " status=" + status;
    }

    public List<c> o000() {
        return headers;
    }

    public int o0000OO0() {
        return status;
    }

    public int o0000OO() {
        return status;
    }

    public int o000000O() {
        return status;
    }

    public void o00OOOoO(int status) {
        this.status = status;
        // Status -5 leaves realStatus at its previous value; any other status is copied into both
        // fields.
        if (status != -5) {
            realStatus = status;
        }
    }

    public long Oooo0oO() {
        return curBytes;
    }

    public void oo0o0O0(long curBytes, boolean checkDownloadedBytes) {
        // With the check on and a known total, a count past the total is dropped: total 100 and
        // count 120 keep the old count.
        if (checkDownloadedBytes && totalBytes > 0 && curBytes > totalBytes) {
            return;
        }
        this.curBytes = curBytes;
    }

    /**
     * Synchronized so that concurrent adds are not lost; curBytes being volatile alone would not
     * make += atomic.
     */
    public synchronized void o000O0O(long count) {
        curBytes += count;
    }

    public long o0000oO0() {
        return totalBytes;
    }

    public void o00Oo00(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    /** Size expected before connecting (0 when unknown). */
    public long o0000o0o() {
        return totalBytes;
    }

    public void o00Oo000(long size) {
        this.totalBytes = size;
    }

    public int Oooo0OO() {
        return chunkCount;
    }

    public void o00O0O0O(int chunkCount) {
        this.chunkCount = chunkCount;
    }

    public int OooooO0() {
        return retryCount;
    }

    /** Tries of a segment on the main url. */
    public int o0000() {
        return retryCount;
    }

    /** Tries of a segment on a backup url. */
    public int OooOooO() {
        return retryCount;
    }

    /** Whether an https url may fall back to http. */
    public boolean o000o0O0() {
        return false;
    }

    /** Whether the connection uses the strategy (main and backup net libs). */
    public boolean oooo00o() {
        return true;
    }

    /** Request method: 0 GET. */
    public int o0ooOOo() {
        return 0;
    }

    /** Bytes between progress updates for this total. */
    public long o0OO00O(long total) {
        // One hundredth of the total, but never under 64 KiB: a total of 10,000,000 gives 100,000,
        // while 1,000,000 gives 10,000 and is raised to 65,536.
        long step = total / 100;
        return Math.max(step, 64 * 1024);
    }

    /** Time between progress updates, ms. */
    public int oo0o0Oo() {
        // Zero or negative falls back to 500 ms.
        return minProgressInterval > 0 ? (int) minProgressInterval : 500;
    }

    public boolean o000o00o() {
        return true;
    }

    public boolean o000O0oo() {
        return isForbiddenRetry;
    }

    public boolean o000oOoo() {
        return onlyWifi;
    }

    public boolean o000OoOO() {
        return onlyStatusByNet;
    }

    public boolean OooO0oO() {
        return showNotification;
    }

    public boolean o000O0() {
        return autoResume;
    }

    public boolean o00Oo0o0() {
        return needRestartOnNet;
    }

    public boolean o000oo00() {
        return supportPartial;
    }

    public boolean o000o00O() {
        return ignoreDataVerify;
    }

    public boolean OooO() {
        return deleteCacheIfCheckFailed;
    }

    public boolean OooO0o0() {
        return forceRedownload;
    }

    public boolean OooO0oo() {
        return false;
    }

    public boolean o000O00() {
        return isAutoResumed;
    }

    public void o00O00OO(boolean v) {
        isAutoResumed = v;
    }

    public boolean o000OO0o() {
        return showNotification;
    }

    public boolean o000OOO() {
        return true;
    }

    public boolean o000oo0() {
        return true;
    }

    public boolean o000Oo00() {
        return needReuseChunk;
    }

    public boolean o000Oo0O() {
        return false;
    }

    /** Runs in the independent process (its settings' "need_independent_process" is 1). */
    public boolean o000o0O() {
        try {
            // A null or unparsable settings string counts as not independent.
            return settingsJson != null && new JSONObject(settingsJson).optInt("need_independent_process", 0) == 1;
        } catch (Exception e) {
            return false;
        }
    }

    /** Listeners hear the progress (throttled). */
    public boolean o000o0OO() {
        return true;
    }

    public boolean o000000o() {
        return supportPartial;
    }

    /** Status as last stored. */
    public int o00000oO() {
        return status;
    }

    public boolean canNotifyCompleted() {
        return !isCompletedNotified;
    }

    public void markCompletedNotified() {
        isCompletedNotified = true;
    }

    public boolean o00O0ooo(boolean concurrentRead) {
        this.concurrentRead = concurrentRead;
        return concurrentRead;
    }

    public void o00O00oO(boolean v) {
        needRestartOnNet = v;
    }

    public void o00OOOo0(boolean v) {
        isAutoResumed = v;
    }

    public void o00O0OOO(boolean v) {
        prepared = v;
    }

    /** Whether the first-download flag is still set (the ad button's start is reported once). */
    public boolean o00o0O() {
        return isFirstDownload;
    }

    public int downloadScene;
    public boolean pauseReserveOnWifi;

    /** Sets the scene the download was started from. */
    public void o00OO0oo(int scene) {
        downloadScene = scene;
    }

    /** Marks the paused download to resume once on Wi-Fi. */
    public void o00Oo0o() {
        pauseReserveOnWifi = true;
    }

    public void o00O0Ooo(boolean v) {
        isFirstDownload = v;
    }

    public void o00O0o0o(boolean v) {
        forceIgnoreRecommendSize = v;
    }

    public void o00OOooO(boolean v) {
        successByCache = v;
    }

    public void o00oOOo(boolean v) {
        chunkDowngradeRetry = v;
    }

    public void o00OoO00(boolean v) {
        flushed = v;
    }

    public void o00OO0oO(int visibility) {
        notificationVisibility = visibility;
    }

    public a OooOoo0() {
        return asyncHandleStatus;
    }

    public void o00O00o(a status) {
        asyncHandleStatus = status;
    }

    public b Oooo00o() {
        return byteInvalidRetryStatus;
    }

    public void o00O0(b status) {
        byteInvalidRetryStatus = status;
    }

    public h o0000O00() {
        return retryDelayStatus;
    }

    public void o0o0Oo(h status) {
        retryDelayStatus = status;
    }

    public f OoooOo0() {
        return enqueueType;
    }

    public BaseException OooooOo() {
        return failedException;
    }

    public void oo0oOO0(BaseException e) {
        failedException = e;
    }

    public void oOO00O(String key, Object value) {
        try {
            // JSONObject.put failures, such as a null key or a non-finite number, are swallowed.
            spData.put(key, value);
        } catch (Exception ignored) {
        }
    }

    /** A new record: stamps its creation. */
    public void OooOo() {
        createTime = System.currentTimeMillis();
    }

    /** Takes the progress of the stored record of the same download. */
    public void OooOOo(DownloadInfo stored) {
        if (stored == null) {
            return;
        }
        createTime = stored.createTime;
        chunkCount = stored.chunkCount;
        curBytes = stored.curBytes;
        totalBytes = stored.totalBytes;
        etag = stored.etag;
        // A stored status of 0, or a forced redownload, keeps this record's own status; the other
        // fields in this block are taken over regardless.
        if (stored.status != 0 && !forceRedownload) {
            status = stored.status;
        }
        isFirstDownload = stored.isFirstDownload;
    }

    /** Back to the start: no bytes, no chunks. */
    public void OooOo0o() {
        curBytes = 0;
        chunkCount = 1;
        isFirstDownload = true;
    }

    /** Cache cleared: bytes start again. */
    public void o00Oo() {
        curBytes = 0;
    }

    /** Reset after a connection: the first chunk reads again. */
    public void o00OoO0() {
        isFirstDownload = false;
    }

    /** Progress saved at pause. */
    public void OooOO0() {
        prepared = false;
    }

    public static final Parcelable.Creator<DownloadInfo> CREATOR = new Parcelable.Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel in) {
            DownloadInfo info = new DownloadInfo();
            info.id = in.readInt();
            info.url = in.readString();
            info.name = in.readString();
            info.title = in.readString();
            info.savePath = in.readString();
            info.mimeType = in.readString();
            info.settingsJson = in.readString();
            info.extra = in.readString();
            info.etag = in.readString();
            info.status = in.readInt();
            info.curBytes = in.readLong();
            info.totalBytes = in.readLong();
            info.chunkCount = in.readInt();
            info.retryCount = in.readInt();
            info.createTime = in.readLong();
            info.onlyWifi = in.readInt() == 1;
            info.allowSegment = in.readInt() == 1;
            info.showNotification = in.readInt() == 1;
            return info;
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Eighteen fields go into the parcel, and CREATOR reads them back in the same order; headers,
     * backup urls, the remaining flags and spData are not written, so a record from the parcel has
     * them at their defaults.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(url);
        out.writeString(name);
        out.writeString(title);
        out.writeString(savePath);
        out.writeString(mimeType);
        out.writeString(settingsJson);
        out.writeString(extra);
        out.writeString(etag);
        out.writeInt(status);
        out.writeLong(curBytes);
        out.writeLong(totalBytes);
        out.writeInt(chunkCount);
        out.writeInt(retryCount);
        out.writeLong(createTime);
        out.writeInt(onlyWifi ? 1 : 0);
        out.writeInt(allowSegment ? 1 : 0);
        out.writeInt(showNotification ? 1 : 0);
    }

    /** Builder (the SDK's DownloadInfo.Builder), filled by the project's DownloadTask. */
    public static class OooO0O0_2 {
        public final DownloadInfo info = new DownloadInfo();

        public OooO0O0_2() {
        }

        public OooO0O0_2(String url) {
            info.url = url;
        }

        /**
         * The result is built through a parcel round trip, so it shares no fields with the
         * builder's own record; the lists are copied into new ArrayLists for the same reason, and
         * the fields the parcel leaves out are copied by hand afterwards.
         */
        public DownloadInfo Oooo00o() {
            DownloadInfo built = new DownloadInfo();
            Parcel parcel = Parcel.obtain();
            info.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            built = CREATOR.createFromParcel(parcel);
            parcel.recycle();
            built.headers = new ArrayList<>(info.headers);
            built.backupUrls = new ArrayList<>(info.backupUrls);
            built.forceRedownload = info.forceRedownload;
            built.autoResume = info.autoResume;
            built.supportPartial = info.supportPartial;
            built.referer = info.referer;
            built.userAgent = info.userAgent;
            built.priority = info.priority;
            built.minProgressInterval = info.minProgressInterval;
            built.enqueueType = info.enqueueType;
            built.id = DownloadComponentManager.resolveConnectionSwitch(built.url, built.savePath);
            return built;
        }

        /** Url. */
        public OooO0O0_2 OoooO0O(String url) {
            info.url = url;
            return this;
        }

        /** File name. */
        public OooO0O0_2 OooOoo0(String name) {
            info.name = name;
            return this;
        }

        /** Folder. */
        public OooO0O0_2 OoooOOO(String savePath) {
            info.savePath = savePath;
            return this;
        }

        /** Title shown in notifications. */
        public OooO0O0_2 oo000o(String title) {
            info.title = title;
            return this;
        }

        public OooO0O0_2 Oooo0o0(String fileExtension) {
            info.fileExtension = fileExtension;
            return this;
        }

        /** Mime type. */
        public OooO0O0_2 OooooOO(String mimeType) {
            info.mimeType = mimeType;
            return this;
        }

        /** Per-download settings. */
        public OooO0O0_2 OooOooO(JSONObject settings) {
            // A null JSONObject clears the settings instead of storing the text "null".
            info.settingsJson = settings == null ? null : settings.toString();
            return this;
        }

        public OooO0O0_2 OoooOoo(String extra) {
            info.extra = extra;
            return this;
        }

        public OooO0O0_2 OooOoo(List<c> headers) {
            // A null list leaves the current one in place.
            if (headers != null) {
                info.headers = new ArrayList<>(headers);
            }
            return this;
        }

        public OooO0O0_2 Oooo0o(List<String> backupUrls) {
            if (backupUrls != null) {
                info.backupUrls = new ArrayList<>(backupUrls);
            }
            return this;
        }

        public OooO0O0_2 OoooO00(int chunkCount) {
            info.chunkCount = chunkCount;
            return this;
        }

        public OooO0O0_2 OooooO0(int retryCount) {
            info.retryCount = retryCount;
            return this;
        }

        public OooO0O0_2 o000oOoO(int retryCount) {
            info.retryCount = retryCount;
            return this;
        }

        public OooO0O0_2 OooooOo(boolean force) {
            info.forceRedownload = force;
            return this;
        }

        public OooO0O0_2 Oooo0oO(boolean allowSegment) {
            info.allowSegment = allowSegment;
            return this;
        }

        public OooO0O0_2 Ooooo00(boolean autoResume) {
            info.autoResume = autoResume;
            return this;
        }

        public OooO0O0_2 o00000oO(boolean supportResume) {
            info.supportPartial = supportResume;
            return this;
        }

        public OooO0O0_2 o00Ooo(boolean wifiOnly) {
            info.onlyWifi = wifiOnly;
            return this;
        }

        public OooO0O0_2 OoooO(boolean showNotification) {
            info.showNotification = showNotification;
            return this;
        }

        public OooO0O0_2 OooOoOO(f enqueueType) {
            info.enqueueType = enqueueType;
            return this;
        }

        public OooO0O0_2 OooOoO(long minProgressInterval) {
            info.minProgressInterval = minProgressInterval;
            return this;
        }

        public OooO0O0_2 Oooooo(String referer) {
            info.referer = referer;
            return this;
        }

        public OooO0O0_2 o00Oo0(String userAgent) {
            info.userAgent = userAgent;
            return this;
        }

        public OooO0O0_2 OoooOoO(int priority) {
            info.priority = priority;
            return this;
        }

        public OooO0O0_2 Oooo0OO(long totalBytes) {
            info.totalBytes = totalBytes;
            return this;
        }

        // The remaining options are accepted; the project's engine reads none of them back.
        public OooO0O0_2 o000000o(boolean v) { return this; }
        public OooO0O0_2 o0000(boolean v) { return this; }
        public OooO0O0_2 o00000o0(boolean v) { return this; }
        public OooO0O0_2 Oooo0oo(int[] v) { return this; }
        public OooO0O0_2 o0OO00O(boolean v) { return this; }
        public OooO0O0_2 o0OOO0o(String v) { return this; }
        public OooO0O0_2 o0O0O00(boolean v) { return this; }
        public OooO0O0_2 o00000Oo(boolean v) { return this; }
        public OooO0O0_2 OooOooo(boolean v) { return this; }
        public OooO0O0_2 Oooo00O(String[] v) { return this; }
        public OooO0O0_2 Oooo000(int[] v) { return this; }
        public OooO0O0_2 o0OoOo0(String v) { return this; }
        public OooO0O0_2 Oooo0O0(int v) { return this; }
        public OooO0O0_2 OoooooO(boolean v) { return this; }
        public OooO0O0_2 OoooO0(long v) { return this; }
        public OooO0O0_2 o0000oo(boolean v) { return this; }
        public OooO0O0_2 o00000O(boolean v) { return this; }
        public OooO0O0_2 OooOoO0(int v) { return this; }
        public OooO0O0_2 o0ooOO0(String v) { return this; }
        public OooO0O0_2 o0ooOOo(boolean v) { return this; }
        public OooO0O0_2 o00oO0o(boolean v) { return this; }
        public OooO0O0_2 o0Oo0oo(boolean v) { return this; }
        public OooO0O0_2 o000000(boolean v) { return this; }
        public OooO0O0_2 ooOO(boolean v) { return this; }
        public OooO0O0_2 OoooOOo(boolean v) { return this; }
    }
}
