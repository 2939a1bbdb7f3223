package com.torbedor.iReader.core.download;

/**
 * A file download of the app's download store: its address and path, its progress record, and
 * whether it belongs to the cloud shelf's sync (kept in a temporary path).
 */
public class Download {
    public DOWNLOAD_INFO mDownloadInfo = new DOWNLOAD_INFO();
    public String mDownloadUrl;
    public boolean mIsDownloadSyncBook;
    public String mCloudTmpPath;

    /** Sets the address and the file; the progress record starts at the given size. */
    public void init(String url, String filePathName, int startSize, boolean replace) {
        mDownloadUrl = url;
        mDownloadInfo.filePathName = filePathName;
        mDownloadInfo.fileCurrSize = startSize;
    }

    /** Hears one download: its progress, an error, the end, a cancel or a pause. */
    public interface DownloadListener {
        void onDownloadInfo(DOWNLOAD_INFO info);

        void onError(String errMsg);

        void onFinish();

        void onCancel();

        void onPause();
    }
}
