/*
 * Shows one grid tile per book holder from a copy-on-write list, with its name, cover and a
 * selection state in edit modes. No selection state is kept in this adapter. isSelected,
 * setSelected and isAllSelected query the fully qualified app.bookshelf.BookShelfManager. Showing
 * folder info and reloading the list go through the imported app.shelf.BookShelfManager.
 * setSelected refreshes the grid and tells the OnSelectChangeListener only when the manager call
 * returns true. selectedPosition names one position whose tile is hidden, for example while it is
 * dragged elsewhere.
 */
package app.bookshelf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookImageFolderView;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.concurrent.CopyOnWriteArrayList;

import app.book.BookHolder;

import app.shelf.BookShelfManager;

import app.folder.FolderSelectionCallback;

import app.util.BitmapUtil;

/**
 * Grid of the books in one folder, backed by a copy-on-write list. Selection lives in
 * app.bookshelf.BookShelfManager (the edit set) and is keyed by book id.
 */
public class BookFolderListAdapter extends BaseGridAdapter implements FolderSelectionCallback, ItemSelector {
    public Context context;
    public int lastIndex = -1;
    public OnSelectChangeListener listener;
    /**
     * -100 matches no real position, so every tile stays visible until setSelectedPosition is
     * called.
     */
    public int selectedPosition = -100;
    /**
     * The list passed in is stored by reference; reloadItems and setItems replace it.
     */
    public CopyOnWriteArrayList<BookHolder> items;

    public interface OnSelectChangeListener {
        void onSelectChanged(int position, boolean selected);
    }

    public BookFolderListAdapter(Context context, CopyOnWriteArrayList<BookHolder> copyOnWriteArrayList) {
        this.context = context;
        this.items = copyOnWriteArrayList;
    }

    @Override
    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    @Override
    public int getCount() {
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return (long) i;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int i, View view, ViewGroup viewGroup) {
        BookImageFolderView bookImageFolderView;
        if (view == null) {
            bookImageFolderView = (BookImageFolderView) ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.bookshelf_grid_folder_item, null);
        } else {
            bookImageFolderView = (BookImageFolderView) view;
        }
        bookImageFolderView.resetView();
        // Reads the book id the reused view showed before, or -1 for a fresh view. It must be read
        // before clearBookHolders removes that holder.
        int i2 = bookImageFolderView.getBookHolder(0) != null ? bookImageFolderView.getBookHolder(0).bookId : -1;
        bookImageFolderView.clearBookHolders();
        BookHolder bookHolder = this.items == null ? null : this.items.get(i);
        String coverPath;
        if (bookHolder != null) {
            // A recycled view that showed another book must drop its old covers
            if (bookHolder.bookId != i2) {
                bookImageFolderView.clearCovers();
            }
            // Folder name and read position are set only when the imported manager asks for folder
            // info.
            if (BookShelfManager.getInstance().showsFolderInfo()) {
                bookImageFolderView.setFolderName(bookHolder.bookClass);
                bookImageFolderView.setReadPosition(bookHolder.readPosition);
            }
            bookImageFolderView.setName(bookHolder.bookName);
            // In both edit modes the tile shows Selected if the manager holds the holder's id and
            // Edit otherwise; any other mode shows Normal.
            if (app.bookshelf.BookShelfManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Edit_Normal || app.bookshelf.BookShelfManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Eidt_Drag) {
                if (app.bookshelf.BookShelfManager.getInstance().containsBook(bookHolder.id)) {
                    bookImageFolderView.setmImageStatus(BookImageView.ImageStatus.Selected);
                    // A selected holder is passed back to the manager each time its tile is bound.
                    app.bookshelf.BookShelfManager.getInstance().updateBookInfo(bookHolder);
                } else {
                    bookImageFolderView.setmImageStatus(BookImageView.ImageStatus.Edit);
                }
            } else {
                bookImageFolderView.setmImageStatus(BookImageView.ImageStatus.Normal);
            }
            BookSHUtil.prepareHolder(bookHolder);
            bookImageFolderView.addBookHolder(bookHolder);
            String bookCoverPath = PATH.getBookCoverPath(bookHolder.bookPath);
            // For type 12, a cover path equal to the default book cover path is blanked before the
            // cover is set.
            if (bookHolder.bookType == 12 && bookCoverPath.equals(bookHolder.coverPath)) {
                coverPath = "";
            } else {
                coverPath = bookHolder.coverPath;
            }
            bookHolder.coverPath = coverPath;
            bookImageFolderView.setCover(this.context, 10, BitmapUtil.getCoverType(bookHolder.bookType), bookHolder.coverPath, bookHolder.coverUpdated, false, bookHolder.newChapter, bookHolder.playingVoice);
            Util.setContentDesc(bookImageFolderView, "bookself_folder_ebook_cover");
            onBindHolder(bookHolder, i);
        }
        // The tile at selectedPosition becomes INVISIBLE (4), which keeps its grid space; every
        // other tile is VISIBLE (0).
        if (i == this.selectedPosition) {
            bookImageFolderView.setVisibility(4);
        } else {
            bookImageFolderView.setVisibility(0);
        }
        // On API level 15 only, the first tile is invalidated once more after binding.
        if (i == 0 && Build.VERSION.SDK_INT == 15) {
            bookImageFolderView.invalidate();
        }
        return bookImageFolderView;
    }

    @Override
    public boolean isSelected(int i) {
        BookHolder bookHolder = this.items == null ? null : this.items.get(i);
        if (bookHolder != null) {
            return app.bookshelf.BookShelfManager.getInstance().containsBook(bookHolder.id);
        }
        return false;
    }

    @Override
    public void setSelectedPosition(int index) {
        this.selectedPosition = index;
    }

    @Override
    public boolean isSelectable(int index) {
        return true;
    }

    @Override
    public void setSelected(int i, boolean z) {
        BookHolder bookHolder;
        if (this.items == null) {
            bookHolder = null;
        } else {
            bookHolder = this.items.get(i);
        }
        LOG.I("AbsViewGridBookShelf", "AbsViewGridBookShelf setSelected index:" + i + " selected:" + z + " holder:" + bookHolder);
        if (bookHolder != null) {
            // addBook or removeBook decides whether anything follows. Only a true result refreshes
            // the grid and calls the listener with the index and new state.
            if (z ? app.bookshelf.BookShelfManager.getInstance().addBook(bookHolder) : app.bookshelf.BookShelfManager.getInstance().removeBook(bookHolder)) {
                notifyDataSetChanged();
                if (this.listener != null) {
                    this.listener.onSelectChanged(i, z);
                }
            }
        }
    }

    @Override
    public void reloadItems() {
        // Looks up the folder's current books by the first holder's class. A null or empty list
        // does nothing. An empty class keeps the old list but still refreshes.
        if (this.items != null && this.items.size() > 0) {
            String bookClass = this.items.get(0).bookClass;
            if (!TextUtils.isEmpty(bookClass)) {
                this.items = BookShelfManager.getInstance().getBooksByClass(bookClass);
            }
            notifyDataSetChanged();
        }
    }

    public void setItems(CopyOnWriteArrayList<BookHolder> copyOnWriteArrayList) {
        this.items = copyOnWriteArrayList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return getCount();
    }

    public boolean isAllSelected() {
        // True only if every holder's id is in the manager, so an empty list gives true. An
        // exception during the scan, such as an index past the end, leaves the result false.
        boolean allSelected = false;
        try {
            for (int i = 0; i < getCount(); i++) {
                BookHolder bookHolder = this.items.get(i);
                if (!app.bookshelf.BookShelfManager.getInstance().containsBook(bookHolder.id)) {
                    return false;
                }
            }
            allSelected = true;
        } catch (Exception e) {
            // the list may change while it is checked
        }
        return allSelected;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        // A null observer is ignored instead of being passed to the superclass.
        if (dataSetObserver != null) {
            super.unregisterDataSetObserver(dataSetObserver);
        }
    }

    public void setSelectChangeListener(OnSelectChangeListener onSelectChangeListener) {
        this.listener = onSelectChangeListener;
    }
}
