/*
 * Deletes the downloaded files of given comic chapters on its own thread. For each chapter id, in
 * list order, it deletes the chapter's paint path, drops its page entry from PaintHeadCache,
 * records a statistics event and removes the chapter from CartoonChapterManager. cancel() sets a
 * flag that is checked before each chapter, so a chapter already started is finished. Afterwards
 * the head cache is saved, and message 202 carries the ids actually deleted.
 */
package cartoon;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.util.ArrayList;

import app.cartoon.download.PaintHeadCache;
import app.cartoon.download.CartoonChapterManager;

import stat.StatHelper;

/**
 * 漫画删除
 */
public class PaintDeleteThread extends Thread {

    public String bookId;
    public ArrayList<Integer> chapterIds;
    public boolean cancelled;

    public PaintDeleteThread(String pBookId, ArrayList<Integer> pChapterIds) {
        this.bookId = pBookId;
        this.chapterIds = pChapterIds;
        this.cancelled = false;
    }

    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public void run() {
        int size = this.chapterIds == null ? 0 : this.chapterIds.size();
        ArrayList<Integer> vDeletedChapters = new ArrayList<Integer>();
        for (int i = 0; i < size; i++) {
            if (this.cancelled) {
                break;
            }

            int chapterId = this.chapterIds.get(i);
            String paintPath = PATH.getPaintPath(this.bookId, String.valueOf(chapterId));
            FILE.deleteFileSafe(new File(paintPath));
            PaintHeadCache.getInstance().removePage(this.bookId, chapterId);
            // 统计数据
            StatHelper.recordEvent("Cartoon_Download_Edit",chapterId);
            CartoonChapterManager.getInstance().removeChapter(bookId, chapterId);
            vDeletedChapters.add(chapterId);
        }

        // Runs after a cancel too, so deletions done so far are saved and reported.
        PaintHeadCache.getInstance().save(this.bookId);
        APP.sendMessage(202, vDeletedChapters);
    }
}
