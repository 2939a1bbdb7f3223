package reader.chaplist;

import android.app.Activity;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.vellelor.cata.akmh.R;

import java.util.ArrayList;
import java.util.List;

import epub.chapter.BookDeleter;
import reader.highlight.UiTypeProvider;

/**
 * The notes of the book open in the reader (its highlights and their ideas, from the highlight
 * table), newest first, for the chapter panel's note list and export. The panel that opens it is
 * handed in; the set itself needs nothing of it.
 */
public class IdeaDataSet {
    private final Activity activity;
    private final BookDeleter book;
    private final ArrayList<UiTypeProvider> ideas = new ArrayList<>();
    private Runnable onChanged;

    public IdeaDataSet(Activity activity, BookDeleter book, Object panel) {
        this.activity = activity;
        this.book = book;
        reload();
    }

    public List<UiTypeProvider> getIdeaList() {
        return ideas;
    }

    /** Reads the book's notes again from the database. */
    public void reload() {
        ideas.clear();
        ArrayList<BookHighLight> list = DBAdapter.getInstance().queryHighLightsList(book.getBookItem().mID);
        for (int i = list.size() - 1; i >= 0; i--) {
            ideas.add(list.get(i));
        }
        refresh();
    }

    /** Tells the list that shows the notes that they changed. */
    public void refresh() {
        if (onChanged != null) {
            onChanged.run();
        }
    }

    public void setOnChanged(Runnable onChanged) {
        this.onChanged = onChanged;
    }

    public void clear() {
        ideas.clear();
        refresh();
    }

    public void removeItem(Object item, int position) {
        if (!ideas.remove(item) && position >= 0 && position < ideas.size()) {
            ideas.remove(position);
        }
        refresh();
    }

    /** The book whose positions name the chapters of the notes. */
    public BookDeleter getFormatter() {
        return book;
    }

    public int getHighlightColor() {
        return activity.getResources().getColor(R.color.color_FFE8554D);
    }
}
