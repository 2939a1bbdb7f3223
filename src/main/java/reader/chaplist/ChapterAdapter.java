/*
 * Rows of the chapter list, each a plain TextView whose holder keeps the ChapterItem it shows.
 * getView compares the row's id with the selected chapter's id to mark it and pick the accent
 * colour, otherwise the given colour or the secondary colour. refreshCacheState then writes the
 * name, wrapped in the not-downloaded string when the book reports the chapter missing.
 */
package reader.chaplist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.vellelor.cata.akmh.R;

import java.util.List;

import epub.chapter.BookDeleter;
import epub.chapter.EpubChapterLoader;
import epub.chapter.OnlineEbk3Book;

/**
 * The chapters of a book, the one that is read selected; an online book's row tells whether the
 * chapter is on the device.
 */
public class ChapterAdapter extends ListAdapterBase {
    /**
     * Compared by getId, so a new ChapterItem for the same chapter still selects; setSelectedItem
     * does not refresh the list itself.
     */
    private ChapterItem mSelected;
    private final int mTextColor;
    private final BookDeleter mBook;

    public ChapterAdapter(List list, ChapterItem selected, int textColor, BookDeleter book) {
        super(list);
        mSelected = selected;
        mTextColor = textColor;
        mBook = book;
    }

    public void setSelectedItem(ChapterItem selected) {
        mSelected = selected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChapterHolder holder;
        if (convertView == null) {
            holder = new ChapterHolder(new TextView(parent.getContext()));
            holder.nameView.setPadding(24, 16, 24, 16);
            // The TextView is the whole row, and its tag carries the holder for reuse.
            convertView = holder.nameView;
            convertView.setTag(holder);
        } else {
            holder = (ChapterHolder) convertView.getTag();
        }
        holder.chapterItem = (ChapterItem) getItem(position);
        boolean selected = mSelected != null && mSelected.getId() == holder.chapterItem.getId();
        holder.nameView.setSelected(selected);
        // A text colour of 0 means none was given, so the secondary colour is used.
        holder.nameView.setTextColor(selected ? parent.getResources().getColor(R.color.color_common_text_accent)
                : mTextColor != 0 ? mTextColor : parent.getResources().getColor(R.color.color_common_text_secondary));
        holder.refreshCacheState();
        return convertView;
    }

    /** A chapter's row: its name, and for an online book whether it still has to download. */
    public class ChapterHolder {
        public ChapterItem chapterItem;
        public final TextView nameView;

        public ChapterHolder(TextView nameView) {
            this.nameView = nameView;
        }

        public void refreshCacheState() {
            // Only EpubChapterLoader and OnlineEbk3Book are asked; for any other book the row
            // shows the plain name.
            boolean missing = mBook instanceof EpubChapterLoader ? ((EpubChapterLoader) mBook).isChapterMissing(chapterItem.getId())
                    : mBook instanceof OnlineEbk3Book && ((OnlineEbk3Book) mBook).needsCache(chapterItem.getId());
            // The chapter name is passed as the argument of the chap_not_downloaded format.
            nameView.setText(missing ? nameView.getResources().getString(R.string.chap_not_downloaded, chapterItem.mName) : chapterItem.mName);
        }
    }
}
