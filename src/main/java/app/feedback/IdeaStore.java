package app.feedback;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's ideas: the callbacks of a chapter's fetch and of a posted idea; as the reader's note
 * manager, the public ideas whose copies on the server are to be removed or sent (by their unique
 * key), and the notes it keeps up to date.
 */
public class IdeaStore {
    public final ArrayList<String> toRemove = new ArrayList<String>();
    public final ArrayList<String> toSend = new ArrayList<String>();

    /** A book's notes were cleared: none of them is sent any more. */
    public void clearBookNotes(String bookKey) {
        toSend.clear();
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
    }

    /** A percent idea became private (1) or stays public (2): a public one is sent again. */
    public void updatePercentIdea(PercentIdeaBean idea, int change) {
        if (change == 2) {
            toSend.add(idea.getUnique());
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
