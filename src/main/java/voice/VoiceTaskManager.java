/*
 * Keeps, in one shared instance, the voice task currently set up: book id, type, file path, names
 * and player state. updateTask replaces every task field and then goes through updateState, so
 * listeners run only after the new book is in place. isPlaying needs a matching book id and type
 * together with the playing state.
 */
package voice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.torbedor.iReader.voice.media.PlayerState;

/**
 * The voice task playing: its book, file, names and state; the shelf hears each change (its cover
 * of the book playing shows the wave).
 */
public class VoiceTaskManager {
    public static final VoiceTaskManager instance = new VoiceTaskManager();
    /**
     * CopyOnWriteArrayList lets listeners be added or removed while updateState is iterating.
     */
    public final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    public int bookId;
    public int type;
    public String path;
    public String bookName;
    public String chapterName;
    public int state;

    public static VoiceTaskManager getInstance() {
        return instance;
    }

    public void updateTask(int bookId, String path, String bookName, String chapterName, int state, int type) {
        this.bookId = bookId;
        this.path = path;
        this.bookName = bookName;
        this.chapterName = chapterName;
        this.type = type;
        updateState(state);
    }

    public void updateState(int state) {
        this.state = state;
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    public boolean isCurrentBook(int bookId, int type) {
        return this.bookId == bookId && this.type == type;
    }

    public boolean isPlaying(int bookId, int type) {
        return isCurrentBook(bookId, type) && state == PlayerState.STATE_PLAYING;
    }
}
