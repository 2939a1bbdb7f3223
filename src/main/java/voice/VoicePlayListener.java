/*
 * Turns voice playback callbacks into updates of the shared VoiceTaskManager, always posting the
 * work to the UI thread through IreaderApplication so this listener changes the manager only on
 * that thread. Cancel, completion and media-error callbacks reset the task state to 0, and a fee
 * load sets STATE_LOADING_FEE. A finished play-task load records the chapter's book. Player state
 * changes either update the current book's state or register another book.
 */
package voice;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.voice.entity.ChapterBean;

import app.shelf.BookShelfManager;

import common.StringUtil;

public class VoicePlayListener extends VoiceBaseListener {
    /**
     * Looks up the book path by id and type and records it as the task with the given state. The
     * chapter's own book name wins and the passed name is only a fallback, which is the reverse of
     * handlePlayerState.
     */
    private void recordPlayback(final ChapterBean chapter, final String name, final int state) {
        IreaderApplication.getInstance().runOnUiThread(() -> {
            int bookId = chapter.mBookId;
            String path = BookShelfManager.getBookPath(bookId, chapter.mType);
            String newName = StringUtil.isEmpty(chapter.mBookName) ? name : chapter.mBookName;
            String chapterName = chapter.mChapterName;
            VoiceTaskManager.getInstance().updateTask(bookId, path, newName, chapterName, state, chapter.mType);
        });
    }

    private void postTaskState(final int taskState) {
        IreaderApplication.getInstance().runOnUiThread(() -> VoiceTaskManager.getInstance().updateState(taskState));
    }

    private void handlePlayerState(final ChapterBean chapter, final String name, final int state) {
        IreaderApplication.getInstance().runOnUiThread(() -> {
            VoiceTaskManager mVoiceTaskManager = VoiceTaskManager.getInstance();
            if (mVoiceTaskManager == null || chapter == null) {
                return;
            }
            // For the book already tracked only the state changes. A different book replaces the
            // task only for states 1 and 3, so its other states are dropped.
            if (mVoiceTaskManager.isCurrentBook(chapter.mBookId, chapter.mType)) {
                mVoiceTaskManager.updateState(state);
            } else if (state == 1 || state == 3) {
                int bookId = chapter.mBookId;
                String path = BookShelfManager.getBookPath(bookId, chapter.mType);
                String newName = StringUtil.isEmpty(name) ? chapter.mBookName : name;
                mVoiceTaskManager.updateTask(bookId, path, newName, chapter.mChapterName, state, chapter.mType);
            }
        });
    }

    /*******************VoiceBaseListener*************************/

    @Override
    public void cancel(int state, int bookId) {
        postTaskState(0);
    }

    @Override
    public void onCompletion(ChapterBean chapterBean) {
        postTaskState(0);
    }

    @Override
    public void onMediaError(int i, int i1, Exception e) {
        postTaskState(0);
    }

    @Override
    public void loadFeeTasker(ChapterBean chapterBean) {
        postTaskState(VoicePlayerState.STATE_LOADING_FEE);
    }

    @Override
    public void onPlayerStateChanged(ChapterBean chapterBean, String s, int i) {
        handlePlayerState(chapterBean, s, i);
    }

    @Override
    public void loadPlayTaskerFinish(ChapterBean chapterBean, String s) {
        recordPlayback(chapterBean, s, 0);
    }
}
