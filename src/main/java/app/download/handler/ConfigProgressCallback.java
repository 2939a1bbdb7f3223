/*
 * Reports finished downloads to DownloadTaskCache and, as the record filter, accepts and keeps
 * every record, checking only that one is there.
 */
package app.download.handler;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.List;

import app.download4.DownloadListListener;
import setupBrightnessWindow.ChunkFilterStub;

/**
 * The app downloader's finished and loaded downloads, and the downloader's record filter: every
 * record is kept.
 */
public class ConfigProgressCallback implements DownloadListListener, ChunkFilterStub {
    @Override
    public void onDownloadFinished(DownloadInfo info, boolean isDeleteFile) {
        // A deleted file is noted with the text delete; otherwise the note is empty.
        DownloadTaskCache.getInstance().notifySuccess(info, isDeleteFile ? "delete" : "");
    }

    @Override
    public void onDownloadListLoaded(List<DownloadInfo> infos) {
    }

    @Override
    public boolean accept(DownloadInfo info) {
        return true;
    }

    @Override
    public boolean filter(DownloadInfo info) {
        return false;
    }

    @Override
    public boolean check(DownloadInfo info) {
        // Only a null record fails the check.
        return info != null;
    }
}
