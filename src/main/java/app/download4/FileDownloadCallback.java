/*
 * Chunk-based download callback covering prompts, the start, file readiness and each finished
 * chunk. It also supplies a target path and takes a background-mode toggle. Unlike
 * DownloadCallback it extends nothing.
 */
package app.download4;

import android.content.Context;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * 根据需要重载
 */

public interface FileDownloadCallback  {

    void showPrompt(Context context, String msg);

    void onDownloadStart(DownloadInfo downloadInfo);

    void onFileReady(int chunkNum, String fileName, String savePath, String url);

    void onChunkDone(int chunkNum, String fileName, int chunkStatus, long downloadId);

    String getTargetPath();

    boolean setBackgroundMode(boolean background);


}
