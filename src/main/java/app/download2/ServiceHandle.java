package app.download2;

import android.util.SparseArray;

import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.b;

import java.util.List;

import download.http.SyncCallback;

/**
 * The persistent store behind the memory cache: loads every record and chunk at start.
 */
public interface ServiceHandle extends DownloadDao {
    /**
     * Fills the two arrays with what is stored (entries already there are kept unless stored
     * under the same id), then calls back.
     */
    void startSync(SparseArray<DownloadInfo> infos, SparseArray<List<b>> chunks, SyncCallback callback);
}
