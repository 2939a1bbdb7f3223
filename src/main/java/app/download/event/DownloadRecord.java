/*
 * Keeps a snapshot of one download's state, filled from a DownloadInfo by updateFromInfo and
 * compared by id, status, downloaded bytes and name. Fields hold -1 (errorCode 0) until the first
 * update.
 */
package app.download.event;

import android.text.TextUtils;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.Arrays;

/**
 * 下载记录
 */
public class DownloadRecord {

    public long downloadId = -1L;
    public int status = -1;
    public long bytes = -1L;
    public long totalBytes = -1L;
    public int errorCode = 0;
    public String name;
    public boolean flag;

    /**
     * 用于更新状态.
     */
    public void updateFromInfo(final DownloadInfo downloadInfo){
        // A null info leaves the record unchanged.
        if(downloadInfo == null){
            return;
        }
        this.downloadId = downloadInfo.o00Ooo();
        this.status = downloadInfo.o0000OO0();
        this.totalBytes = downloadInfo.o0000oO0();
        this.bytes = downloadInfo.Oooo0oO();
        this.name = downloadInfo.o0000OOo();
        BaseException exception = downloadInfo.OooooOo();
        // errorCode is reset to 0 when the info carries no exception, so an earlier error code
        // does not persist.
        if (exception != null){
            this.errorCode = exception.getErrorCode();
        }else{
            this.errorCode = 0;
        }
        this.flag = downloadInfo.o000oOoo();
    }

    @Override
    public boolean equals(Object obj) {
        // Two records are equal when downloadId, status, bytes and name match; totalBytes,
        // errorCode and flag are ignored. A null name and an empty name count as the same. Other
        // objects fall back to identity comparison.
        if(obj instanceof  DownloadRecord) {
            if (obj != null) {
                DownloadRecord record = (DownloadRecord) obj;

                boolean equalsDownloadId = downloadId == record.downloadId;
                boolean equalsCurrentStatus = status == record.status;
                boolean equalsCurrentBytesDownloaded = bytes == record.bytes;
                boolean equalsDownloadFileName = (TextUtils.isEmpty(name) && TextUtils.isEmpty(record.name))
                        || (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(record.name) && name.equals(record.name));

                return equalsDownloadId && equalsCurrentStatus && equalsCurrentBytesDownloaded && equalsDownloadFileName;
            }
        }

        return super.equals(obj);

    }

    @Override
    public int hashCode() {

        // The hash covers downloadId, status, bytes and name, boxed into one array.
        return Arrays.hashCode(new Object[]{downloadId,status,bytes,name});
    }
}
