package app.cartoon.listener;

import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;

import java.util.List;

/** Hears a batch download of chapters (of a comic or an album): its start, files, assets and batches. */
public interface DownloadListener {
    void onStart();

    List<Integer> filterIds(int chapterIndex, List<Integer> chapterIds);

    void onPath(String path);

    void onAsset(AlbumAssetBean bean);

    AlbumAssetBean getAsset(int chapterIndex, int chapterId);

    void onBatch(String taskKey, BatchDownloaderManager.BatchCallback listener);

    boolean isReady(int chapterIndex, int chapterId) throws Exception;

    void onChapter(String bookId, int chapterIndex);
}
