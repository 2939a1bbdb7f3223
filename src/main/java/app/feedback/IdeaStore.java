package app.feedback;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The reader's ideas: the callbacks of a chapter's fetch and of a posted idea; as the reader's note
 * manager, the public ideas whose copies on the server are to be removed or sent (by their unique
 * key), and the notes it keeps up to date.
 */
public class IdeaStore {
    public final ArrayList<String> toRemove = new ArrayList<String>();
    public final ArrayList<String> toSend = new ArrayList<String>();
    /** The book (its shelf id) of each key in toSend. */
    private final HashMap<String, Long> sendBooks = new HashMap<String, Long>();

    /** A book's notes were cleared: none of them is sent any more; other books' still are. */
    public void clearBookNotes(String bookKey) {
        BookItem book = DBAdapter.getInstance().queryBook(bookKey);
        for (Iterator<String> keys = toSend.iterator(); keys.hasNext(); ) {
            Long bookId = sendBooks.get(keys.next());
            if (book != null && Long.valueOf(book.mID).equals(bookId)) {
                keys.remove();
            }
        }
    }

    public void updateHighlight(BookHighLight highlight) {
        DBAdapter.getInstance().updateHighLight(highlight);
    }

    /** The idea changed: its copy on the server goes when asked; the callback hears it was taken. */
    public void syncIdea(LocalIdeaBean idea, boolean deleteRemote, IdeaSubmitCallback callback) {
        if (deleteRemote) {
            toRemove.add(idea.getUnique());
        }
        if (callback != null) {
            callback.onSubmitted(true);
        }
    }

    public void uploadIdea(LocalIdeaBean idea, boolean isNew) {
        toSend.add(idea.getUnique());
        sendBooks.put(idea.getUnique(), idea.bookId);
    }

    /** A percent idea became private (1) or stays public (2): a public one is sent again. */
    public void updatePercentIdea(PercentIdeaBean idea, int change) {
        if (change == 2) {
            toSend.add(idea.getUnique());
            sendBooks.put(idea.getUnique(), idea.bookId);
        }
    }

    public interface IdeaLoadCallback {
        /** ok, and the chapters whose ideas came. */
        void onLoaded(boolean ok, List<Integer> chapterIds);
    }

    public interface IdeaSubmitCallback {
        void onSubmitted(boolean ok);
    }
}
