package idea.store;

import com.torbedor.iReader.idea.bean.PercentIdeaBean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The ideas kept at a percent of a book (not at a paragraph), by the book's shelf id.
 */
public class PercentIdeaStore {
    private static final PercentIdeaStore instance = new PercentIdeaStore();
    private final HashMap<Long, ArrayList<PercentIdeaBean>> ideas = new HashMap<Long, ArrayList<PercentIdeaBean>>();

    public static PercentIdeaStore getInstance() {
        return instance;
    }

    public synchronized ArrayList<PercentIdeaBean> queryIdeas(long bookId) {
        ArrayList<PercentIdeaBean> list = ideas.get(bookId);
        return list == null ? new ArrayList<PercentIdeaBean>() : new ArrayList<PercentIdeaBean>(list);
    }

    public synchronized void deleteIdeas(long bookId) {
        ideas.remove(bookId);
    }
}
