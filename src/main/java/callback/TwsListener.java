package callback;

import com.torbedor.iReader.Plug.Tts.LoadDirction;

import java.util.List;

import reader.tws.TwsSentence;

/**
 * Hears a TwsSentenceQueue as the audio's position moves: the sentence to highlight, the need for
 * more sentences, a chapter past the queue and the end of the queue.
 */
public interface TwsListener {
    List<TwsSentence> onNeedMoreContent(LoadDirction direction, TwsSentence anchor);

    void onTasksUnchanged();

    void onHighlight(TwsSentence sentence, int position);

    void onChapterBeyondTasks(int chapterIndex);

    void onTwsFinish(TwsSentence last, int chapterIndex, int position);
}
