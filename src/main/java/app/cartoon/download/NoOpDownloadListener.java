/*
 * Implements DownloadListener with no behaviour. Each void callback returns at once, filterIds and
 * getAsset return null, and isReady returns false without throwing. It can be passed wherever a
 * listener is required but no reaction to download events is wanted.
 */
package app.cartoon.download;

import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;

import java.util.List;

import app.cartoon.listener.DownloadListener;

public class NoOpDownloadListener implements DownloadListener {
    @Override public void onStart() {}
    @Override public List<Integer> filterIds(int chapterIndex, List<Integer> chapterIds) { return null; }
    @Override public void onPath(String path) {}
    @Override public void onAsset(AlbumAssetBean bean) {}
    @Override public AlbumAssetBean getAsset(int chapterIndex, int chapterId) { return null; }
    @Override public void onBatch(String taskKey, BatchDownloaderManager.BatchCallback listener) {}
    @Override public boolean isReady(int chapterIndex, int chapterId) throws Exception { return false; }
    @Override public void onChapter(String bookId, int chapterIndex) {}
}
