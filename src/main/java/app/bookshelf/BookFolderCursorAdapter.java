/*
 * Fills a grid of folder tiles from a cursor of shelf folders, optionally preceded by a virtual
 * tile for books without a category. For each position, getView inflates or reuses a
 * BookImageFolderView and runs a database query for that folder's books, or the uncategorized
 * query for the virtual tile. It then sets the tile's name, book count and a FolderDrawable label,
 * and reads up to four rows of that result into book holders with covers. The per-tile cursor is
 * opened and closed inside the same getView call. The ItemSelector methods report no position as
 * selectable or selected.
 */
package app.bookshelf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookImageFolderView;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.bookshelf.ui.ViewGridMoveToFolder;
import com.torbedor.iReader.tools.Util;

import app.book.BookHolder;

import app.util.BitmapUtil;

public class BookFolderCursorAdapter extends BaseGridAdapter implements ItemSelector {
    public Context context;
    public BookShelfCursorWrapper cursorWrapper;
    /**
     * When true, position 0 is the virtual tile and every cursor row is shown one position later.
     */
    public boolean showUncategorized;

    public BookFolderCursorAdapter(Context context, ViewGridMoveToFolder gridView, Cursor cursor, boolean showUncategorized) {
        this.context = context;
        this.cursorWrapper = new BookShelfCursorWrapper(context, cursor);
        this.showUncategorized = showUncategorized;
    }

    @Override
    public int getCount() {
        // With 3 folder rows and the virtual tile shown, the grid has 4 positions; without it, 3.
        return this.showUncategorized ? this.cursorWrapper.getCursorCount() + 1 : this.cursorWrapper.getCursorCount();
    }

    @Override
    public Object getItem(int i) {
        // Items are not exposed; callers work with positions, and getItemId simply echoes the
        // position.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return (long) i;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int i, View view, ViewGroup viewGroup) {
        Cursor queryAllBookWithoutCategory;
        BookImageFolderView bookImageFolderView;
        if (view == null) {
            bookImageFolderView = (BookImageFolderView) ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.bookshelf_grid_folder_item, null);
        } else {
            bookImageFolderView = (BookImageFolderView) view;
        }
        // The view is reset before anything is set, because a reused view still holds the previous
        // position's content.
        bookImageFolderView.resetView();
        // Position 0 is the virtual "uncategorized" folder when it is shown
        if (this.showUncategorized && i == 0) {
            queryAllBookWithoutCategory = DBAdapter.getInstance().queryAllBookWithoutCategory();
            bookImageFolderView.setFolderName(APP.getString(R.string.bookshelf__general__without_category));
            bookImageFolderView.setBookInFoldCount(queryAllBookWithoutCategory != null ? queryAllBookWithoutCategory.getCount() : 0);
            FolderDrawable folderDrawable = new FolderDrawable();
            folderDrawable.setText(this.context.getResources().getString(R.string.bookshelf__general__without_category));
            bookImageFolderView.setmClassfyNameDrawable(folderDrawable);
        } else {
            if (this.showUncategorized) {
                // Converts the grid position back to a cursor row: with the virtual tile shown,
                // position 1 maps to row 0.
                i--;
            }
            FolderInfo folderInfo = this.cursorWrapper.getShelfItemAt(i);
            bookImageFolderView.setFolderName(folderInfo.folderName);
            Cursor queryShelfItemBooks = DBAdapter.getInstance().queryShelfItemBooks(folderInfo.folderName, null, null);
            FolderDrawable folderDrawable2 = new FolderDrawable();
            folderDrawable2.setText(folderInfo.folderName);
            bookImageFolderView.setmClassfyNameDrawable(folderDrawable2);
            // If the folder query returns null, no count is set and the cover loop below is
            // skipped.
            if (queryShelfItemBooks != null) {
                bookImageFolderView.setBookInFoldCount(queryShelfItemBooks.getCount());
            }
            // Both branches leave their query in one variable, so the cover loop and the close
            // below treat them the same way.
            queryAllBookWithoutCategory = queryShelfItemBooks;
        }
        bookImageFolderView.clearBookHolders();
        bookImageFolderView.setFolder(true);
        if (queryAllBookWithoutCategory != null) {
            int i2;
            // The folder preview shows up to four covers
            for (i2 = 0; i2 < 4; i2++) {
                // The cursor starts before its first row, so the passes read rows 0 to 3. Once
                // rows run out, each remaining pass only posts an invalidate.
                if (queryAllBookWithoutCategory.moveToNext()) {
                    BookHolder creatHolder = DBAdapter.getInstance().creatHolder(queryAllBookWithoutCategory);
                    if (creatHolder != null) {
                        int i3;
                        String coverPath;
                        // Holders of book type 5 take four resource fields from their catalog row.
                        // If the lookup finds no row or throws, those fields keep the values
                        // creatHolder gave them.
                        if (creatHolder.bookType == 5) {
                            Cursor cursor = null;
                            try {
                                cursor = DBAdapter.getInstance().queryCatalogItemById(creatHolder.id);
                                if (cursor.moveToFirst()) {
                                    creatHolder.resourceType = cursor.getInt(cursor.getColumnIndex("resource_type"));
                                    creatHolder.resourceName = cursor.getString(cursor.getColumnIndex("resource_name"));
                                    creatHolder.resourceId = cursor.getInt(cursor.getColumnIndex("resource_id"));
                                    creatHolder.resourceVersion = cursor.getInt(cursor.getColumnIndex("resource_version"));
                                }
                            } catch (Exception e) {
                                // catalog details are optional for the preview
                            } finally {
                                // Closes the catalog cursor whether a row was read, none was found
                                // or the lookup threw.
                                Util.close(cursor);
                            }
                        }
                        // For type 12, a cover path equal to the default from
                        // PATH.getBookCoverPath is blanked and written back onto the holder before
                        // it is prepared and added.
                        if (creatHolder.bookType == 12 && PATH.getBookCoverPath(creatHolder.bookPath).equals(creatHolder.coverPath)) {
                            coverPath = "";
                        } else {
                            coverPath = creatHolder.coverPath;
                        }
                        creatHolder.coverPath = coverPath;
                        BookSHUtil.prepareHolder(creatHolder);
                        bookImageFolderView.addBookHolder(creatHolder);
                        Context context = this.context;
                        switch (i2) {
                            case 0:
                                i3 = 0;
                                break;
                            case 1:
                                i3 = 1;
                                break;
                            case 2:
                                i3 = 2;
                                break;
                            case 3:
                                i3 = 3;
                                break;
                            default:
                                continue;
                        }
                        // The slot index passed is the holder's place among the folder's first
                        // four books.
                        bookImageFolderView.setCover(context, i3, BitmapUtil.getCoverType(creatHolder.bookType), creatHolder.coverPath, creatHolder.coverUpdated, false, creatHolder.newChapter, creatHolder.playingVoice);
                    }
                } else {
                    bookImageFolderView.postInvalidate();
                }
            }
        }
        if (queryAllBookWithoutCategory != null) {
            // Each getView opens a fresh book cursor, and this is where it is released.
            queryAllBookWithoutCategory.close();
        }
        return bookImageFolderView;
    }

    @Override
    public boolean isSelectable(int index) {
        // Folder tiles are never selectable here, so isSelected returns false and setSelected does
        // nothing.
        return false;
    }

    @Override
    public boolean isSelected(int index) {
        return false;
    }

    @Override
    public void setSelected(int index, boolean value) {
    }

    @Override
    public int getItemCount() {
        return getCount();
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        // A null observer is ignored instead of being passed to the superclass.
        if (dataSetObserver != null) {
            super.unregisterDataSetObserver(dataSetObserver);
        }
    }
}
