package data;

import java.util.Map;

/**
 * Holds the listener that the quick-app router's stats go to; until one is set they are dropped.
 */
public class BookIdeaData {
    private static final BookIdeaData instance = new BookIdeaData();
    private static final StatListener NONE = new StatListener() {
        @Override
        public void onStat(Map<String, String> stat) {
        }
    };
    private volatile StatListener statListener = NONE;

    public static BookIdeaData getInstance() {
        return instance;
    }

    public StatListener getStatListener() {
        return statListener;
    }

    public void setStatListener(StatListener listener) {
        statListener = listener == null ? NONE : listener;
    }

    public interface StatListener {
        void onStat(Map<String, String> stat);
    }
}
