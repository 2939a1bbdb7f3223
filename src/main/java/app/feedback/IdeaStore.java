package app.feedback;

import java.util.List;

/**
 * The reader's ideas: the callbacks of a chapter's fetch and of a posted idea.
 */
public class IdeaStore {
    public interface IdeaLoadCallback {
        /** ok, and the chapters whose ideas came. */
        void onLoaded(boolean ok, List<Integer> chapterIds);
    }

    public interface IdeaSubmitCallback {
        void onSubmitted(boolean ok);
    }
}
