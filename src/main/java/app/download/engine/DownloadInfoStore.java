/*
 * Keeps download records, their chunk lists and their segment maps in memory, and answers
 * DownloadDao lookups by id and by name. Each onDownload callback fetches the record through the
 * synchronized getDownloadInfo, writes a status code and sometimes an offset or flags on that
 * object, and returns it. An unknown id returns null with nothing written. setChunks and addChunk
 * build one flat chunk list per id, which updateChunk and updateSubChunkOffset then patch in
 * place. The name queries return null for an empty name or an empty store, and a new list
 * otherwise.
 */
package app.download.engine;

import android.text.TextUtils;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.b;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.download.segment.DownloadTask;

import app.download2.DownloadDao;

import download.status.DownloadStatus;

/**
 * In-memory DownloadDao holding three SparseArrays, all keyed by download id. Every read and write
 * goes through these arrays, and ensureDownloadCacheSyncSuccess and isSyncSuccess always return false.
 */
public class DownloadInfoStore implements DownloadDao {
    /**
     * Records keyed by their o00Ooo() value, which updateDownloadInfo uses as the key; every name
     * query and status callback reads from here.
     */
    public final SparseArray<DownloadInfo> downloadInfos;
    /**
     * Chunk lists keyed by each chunk's own OooOo(), as addChunk files them; setChunks puts child
     * chunks in the same flat list as their parents.
     */
    public final SparseArray<List<b>> chunkLists;
    /**
     * Segment maps kept exactly as passed to updateSegments; getSegmentMap hands back that object
     * and getSegments a copy of its values.
     */
    public final SparseArray<Map<Long, DownloadTask>> connectionMaps;

    public DownloadInfoStore() {
        downloadInfos = new SparseArray<>();
        chunkLists = new SparseArray<>();
        connectionMaps = new SparseArray<>();
    }

    /**
     * Returns the live array, not a copy, so a caller that reads or changes it does so without the
     * store's lock.
     */
    public SparseArray<DownloadInfo> getDownloadInfoArray() {
        return downloadInfos;
    }

    @Override
    public void cacheDownloadInfo(DownloadInfo downloadInfo) {
        // Same as updateDownloadInfo with the existed flag dropped, so the record is added or
        // replaced.
        updateDownloadInfo(downloadInfo);
    }

    @Override
    public DownloadInfo onDownloadIntercepted(int downloadId) {
        // Like the other onDownload callbacks, this method is not synchronized: only the lookup
        // holds the store's lock, and the write on the returned record happens after the lock is
        // released.
        DownloadInfo downloadInfo = getDownloadInfo(downloadId);
        if (downloadInfo != null) {
            downloadInfo.o00OOOoO(2);
        }
        return downloadInfo;
    }

    @Override
    public DownloadInfo onDownloadRetry(int downloadId) {
        DownloadInfo downloadInfo = getDownloadInfo(downloadId);
        if (downloadInfo != null) {
            // Besides status 5, o00O0Ooo(false) is written, as onDownloadError and
            // onDownloadCompleted also do.
            downloadInfo.o00OOOoO(5);
            downloadInfo.o00O0Ooo(false);
        }
        return downloadInfo;
    }

    @Override
    public DownloadInfo onDownloadPrepared(int downloadId) {
        DownloadInfo downloadInfo = getDownloadInfo(downloadId);
        if (downloadInfo != null) {
            downloadInfo.o00OOOoO(1);
        }
        return downloadInfo;
    }

    /**
     * Updates the offset of a child chunk, looked up inside the matching parent chunk.
     */
    @Override
    public synchronized void updateSubChunkOffset(int downloadId, int childChunkId, int parentChunkId, long currentOffset) {
        // Only the first entry whose Oooo000() equals parentChunkId and whose OooOOoo() (has
        // children) holds gets searched. The method returns after that entry whether or not a child matched, so
        // later entries with the same id are never reached.
        List<b> chunks = getChunks(downloadId);
        if (chunks == null) return;
        for (b chunk : chunks) {
            if (chunk != null && chunk.Oooo000() == parentChunkId && chunk.OooOOoo()) {
                // A matching parent whose child list is null also ends the search.
                if (chunk.OooOo00() == null) return;
                for (b child : chunk.OooOo00()) {
                    if (child != null && child.Oooo000() == childChunkId) {
                        child.OooOO0o(currentOffset);
                        return;
                    }
                }
                return;
            }
        }
    }

    @Override
    public void updateSubChunkIndex(int downloadId, int chunkIndex, int hostChunkIndex, int newChunkIndex) { }

    @Override
    public void syncChunks(int downloadId, List<b> chunks) { }

    @Override
    public DownloadInfo onDownloadCanceled(int downloadId) {
        DownloadInfo downloadInfo = getDownloadInfo(downloadId);
        if (downloadInfo != null) {
            downloadInfo.o00OOOoO(-7);
        }
        return downloadInfo;
    }

    @Override
    public synchronized void addChunk(b chunk) {
        // The list key comes from the chunk itself, not from any caller id. For example,
        // setChunks(7, list) files each chunk under its own OooOo(), even when that value is not
        // 7.
        int downloadId = chunk.OooOo();
        List<b> chunks = chunkLists.get(downloadId);
        if (chunks == null) {
            chunks = new ArrayList<>();
            chunkLists.put(downloadId, chunks);
        }
        // Duplicates are not checked, so adding the same chunk twice stores it twice.
        chunks.add(chunk);
    }

    @Override
    public synchronized Map<Long, DownloadTask> getSegmentMap(int downloadId) {
        // Returns the stored map object itself, or null when none was stored.
        return connectionMaps.get(downloadId);
    }

    @Override
    public synchronized void removeSegments(int downloadId) {
        connectionMaps.remove(downloadId);
    }

    public SparseArray<List<b>> getChunkListArray() {
        return chunkLists;
    }

    @Override
    public void addSubChunk(b chunk) { }

    @Override
    public boolean ensureDownloadCacheSyncSuccess() {
        return false;
    }

    @Override
    public synchronized List<DownloadTask> getSegments(int downloadId) {
        Map<Long, DownloadTask> cMap = connectionMaps.get(downloadId);
        if (cMap != null && !cMap.isEmpty()) {
            // Copies the values into a new list that the caller can change without touching the
            // map. For example, a map with 3 entries yields a 3-element list, while an empty or
            // absent map yields null rather than an empty list.
            return new ArrayList<>(cMap.values());
        }
        return null;
    }

    @Override
    public DownloadInfo onDownloadPaused(int downloadId, long currentOffset) {
        DownloadInfo downloadInfo = getDownloadInfo(downloadId);
        if (downloadInfo != null) {
            // oo0o0O0 receives the reported offset and false, the same pair that
            // onDownloadCompleted, onDownloadError and onDownloadProgress pass.
            downloadInfo.oo0o0O0(currentOffset, false);
            downloadInfo.o00OOOoO(-2);
        }
        return downloadInfo;
    }

    @Override
    public boolean isSyncSuccess() {
        return false;
    }

    @Override
    public synchronized List<DownloadInfo> getDownloadInfoList(String packageName) {
        List<DownloadInfo> list = new ArrayList<>();
        try {
            int size = downloadInfos.size();
            for (int i = 0; i < size; i++) {
                DownloadInfo info = downloadInfos.valueAt(i);
                // A null packageName matches nothing and gives an empty list. If a stored value is
                // null, info.o0000ooO() throws, and the catch ends the scan and returns the
                // matches found so far.
                if (packageName != null && packageName.equals(info.o0000ooO())) {
                    list.add(info);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public synchronized DownloadInfo getDownloadInfo(int downloadId) {
        DownloadInfo info = null;
        try {
            // SparseArray.get yields null for an absent id, so an unknown id returns null.
            info = downloadInfos.get(downloadId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Returns null for an empty name or an empty store; otherwise returns a list that may be
     * empty. It keeps only entries whose o0000OO0() is -3, the same value onDownloadCompleted
     * passes to o00OOOoO.
     */
    @Override
    public synchronized List<DownloadInfo> getSuccessfulDownloadInfos(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        if (downloadInfos.size() == 0) {
            return null;
        }
        List<DownloadInfo> result = new ArrayList<>();
        for (int i = 0; i < downloadInfos.size(); i++) {
            int downloadId = downloadInfos.keyAt(i);
            DownloadInfo info = downloadInfos.get(downloadId);
            // Records with a null or empty o0Oo0oo() never match, and the match uses equals, so it
            // is exact and case-sensitive.
            if (info == null || TextUtils.isEmpty(info.o0Oo0oo()) || !info.o0Oo0oo().equals(name)) {
                continue;
            }
            if (info.o0000OO0() != -3) {
                continue;
            }
            result.add(info);
        }
        return result;
    }

    @Override
    public synchronized List<DownloadInfo> getUnfinishedDownloadInfos(String name) {
        // Same null and name rules as getSuccessfulDownloadInfos;
        // DownloadStatus.isUnfinishedStatus decides which status codes count.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        if (downloadInfos.size() == 0) {
            return null;
        }
        List<DownloadInfo> result = new ArrayList<>();
        for (int i = 0; i < downloadInfos.size(); i++) {
            int downloadId = downloadInfos.keyAt(i);
            DownloadInfo info = downloadInfos.get(downloadId);
            if (info == null || TextUtils.isEmpty(info.o0Oo0oo()) || !info.o0Oo0oo().equals(name)) {
                continue;
            }
            if (DownloadStatus.isUnfinishedStatus(info.o0000OO0())) {
                result.add(info);
            }
        }
        return result;
    }

    @Override
    public synchronized boolean removeDownloadInfo(int downloadId) {
        // Returns true even when the id was absent; chunks and segments stay until they are
        // removed separately.
        downloadInfos.remove(downloadId);
        return true;
    }

    @Override
    public boolean removeDownloadTaskData(int downloadId) {
        // Each of the three removals takes the store's lock on its own, so another thread can see
        // the record gone while its chunks or segments are still present.
        removeDownloadInfo(downloadId);
        removeAllChunks(downloadId);
        removeSegments(downloadId);
        return true;
    }

    @Override
    public synchronized List<DownloadInfo> getFailedDownloadInfos(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        if (downloadInfos.size() == 0) {
            return null;
        }
        List<DownloadInfo> result = new ArrayList<>();
        for (int i = 0; i < downloadInfos.size(); i++) {
            int downloadId = downloadInfos.keyAt(i);
            DownloadInfo info = downloadInfos.get(downloadId);
            if (info != null && !TextUtils.isEmpty(info.o0Oo0oo()) && info.o0Oo0oo().equals(name)) {
                if (DownloadStatus.isFailedStatus(info.o0000OO0())) {
                    result.add(info);
                }
            }

        }
        return result;
    }

    @Override
    public synchronized void updateChunk(int downloadId, int chunkId, long currentOffset) {
        List<b> chunks = getChunks(downloadId);
        if (chunks == null) return;
        for (b chunk : chunks) {
            // Only the first entry with this id is updated. Because setChunks puts children in the
            // same flat list, a child whose Oooo000() equals chunkId is the one updated if it
            // comes first.
            if (chunk != null && chunk.Oooo000() == chunkId) {
                chunk.OooOO0o(currentOffset);
                break;
            }
        }
    }

    @Override
    public synchronized DownloadInfo updateChunkCount(int downloadId, int allowRetry) {
        DownloadInfo downloadInfo = getDownloadInfo(downloadId);
        if (downloadInfo != null) {
            // The value goes to o00O0O0O unchanged; an unknown id returns null.
            downloadInfo.o00O0O0O(allowRetry);
        }
        return downloadInfo;
    }

    @Override
    public synchronized List<b> getChunks(int downloadId) {
        // Returns the stored list itself, so any change the caller makes reaches the store.
        return chunkLists.get(downloadId);
    }

    @Override
    public synchronized void removeAllChunks(int downloadId) {
        chunkLists.remove(downloadId);
    }

    @Override
    public synchronized void clearData() {
        downloadInfos.clear();
        chunkLists.clear();
    }

    /**
     * Stores the info under its id; returns whether an entry already existed.
     */
    @Override
    public synchronized boolean updateDownloadInfo(DownloadInfo info) {
        // A null info stores nothing but still reports true. Example: on an empty store, an info
        // whose o00Ooo() is 7 returns false; storing another info with 7 replaces it and returns
        // true.
        if (info == null) {
            return true;
        }
        boolean existed = true;
        if (downloadInfos.get(info.o00Ooo()) == null) {
            existed = false;
        }
        downloadInfos.put(info.o00Ooo(), info);
        return existed;
    }

    @Override
    public synchronized List<DownloadInfo> getAllDownloadInfo() {
        // An empty store gives null rather than an empty list; null values are skipped.
        if (downloadInfos.size() == 0) {
            return null;
        }
        List<DownloadInfo> result = new ArrayList<>(downloadInfos.size());
        for (int i = 0; i < downloadInfos.size(); i++) {
            DownloadInfo info = downloadInfos.valueAt(i);
            if (info != null) {
                result.add(info);
            }
        }
        return result;
    }

    @Override
    public DownloadInfo onDownloadCompleted(int downloadId, long currentOffset) {
        DownloadInfo downloadInfo = getDownloadInfo(downloadId);
        if (downloadInfo != null) {
            // Writes the offset, then status -3, then two false flags; onDownloadProgress later
            // checks for -3 and leaves that status unchanged.
            downloadInfo.oo0o0O0(currentOffset, false);
            downloadInfo.o00OOOoO(-3);
            downloadInfo.o00O0Ooo(false);
            downloadInfo.o00oOOo(false);
        }
        return downloadInfo;
    }

    @Override
    public DownloadInfo onDownloadConnected(int downloadId, long totalBytes, String content, String etag) {
        DownloadInfo downloadInfo = getDownloadInfo(downloadId);
        if (downloadInfo != null) {
            downloadInfo.o00Oo00(totalBytes);
            downloadInfo.o00Oo0O(content);
            // o00OO0o0(etag) runs only when o000OOo() is empty and etag is non-empty; otherwise no
            // etag is written.
            if (TextUtils.isEmpty(downloadInfo.o000OOo()) && !TextUtils.isEmpty(etag)) {
                downloadInfo.o00OO0o0(etag);
            }
            downloadInfo.o00OOOoO(3);
        }
        return downloadInfo;
    }

    @Override
    public DownloadInfo onDownloadError(int downloadId, long currentOffset) {
        DownloadInfo downloadInfo = getDownloadInfo(downloadId);
        if (downloadInfo != null) {
            downloadInfo.oo0o0O0(currentOffset, false);
            downloadInfo.o00OOOoO(-1);
            downloadInfo.o00O0Ooo(false);
        }
        return downloadInfo;
    }

    @Override
    public DownloadInfo onDownloadProgress(int downloadId, long currentOffset) {
        DownloadInfo downloadInfo = getDownloadInfo(downloadId);
        if (downloadInfo != null) {
            downloadInfo.oo0o0O0(currentOffset, false);
            int status = downloadInfo.o0000OO0();
            // The offset is always written, but status 4 replaces the current status only when
            // that status is not -3, -2, -4 or a code that DownloadStatus.isFailedStatus accepts.
            // Example: after onDownloadPaused sets -2, a late progress call updates the offset and
            // leaves -2 in place.
            boolean error = status == -3 || status == -2 || DownloadStatus.isFailedStatus(status) || status == -4;
            if (!error) {
                downloadInfo.o00OOOoO(4);
            }
        }
        return downloadInfo;
    }

    @Override
    public synchronized void setChunks(int downloadId, List<b> result) {
        // A null list leaves the old chunks in place; otherwise the old list for downloadId is
        // dropped before the new chunks are added.
        if (result == null) return;
        removeAllChunks(downloadId);
        for (b chunk : result) {
            if (chunk == null) continue;
            addChunk(chunk);
            // Children are added right after their parent into the same list, so getChunks returns
            // parents and children mixed together.
            if (chunk.OooOOoo()) {
                for (b child : chunk.OooOo00()) {
                    addChunk(child);
                }
            }
        }
    }

    @Override
    public synchronized boolean updateSegments(int downloadId, Map<Long, DownloadTask> connectionMap) {
        // Replaces any earlier map for the id; the return value is always false.
        connectionMaps.put(downloadId, connectionMap);
        return false;
    }
}
