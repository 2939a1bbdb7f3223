package app.bookshelf;

import android.widget.BaseAdapter;

import app.book.BookHolder;

/**
 * Base of the shelf's grid adapters.
 */
public abstract class BaseGridAdapter extends BaseAdapter {

    /** Items shown, by default all positions. */
    public int getItemCount() {
        return getCount();
    }

    /**
     * Positions whose item is selected, for adapters that are an ItemSelector; 0 otherwise.
     */
    public int getSelectedCount() {
        if (!(this instanceof ItemSelector)) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < getCount(); i++) {
            if (((ItemSelector) this).isSelected(i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Called after a book's view is bound at the position; subclasses that track bound books
     * override it.
     */
    public void onBindHolder(BookHolder holder, int position) {
    }
}
