package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;

import app.book.BookHolder;

/**
 * The tile of the folder grids (layout bookshelf_grid_folder_item): a folder to move books into,
 * or a book inside an open folder; a BookImageView under the names those grids use.
 */
public class BookImageFolderView extends BookImageView {

    public BookImageFolderView(Context context) {
        super(context);
    }

    public BookImageFolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void resetView() {
        recycle();
    }

    public void clearBookHolders() {
        clearBookViews();
    }

    public void addBookHolder(BookHolder holder) {
        addBook(holder);
    }

    public BookHolder getBookHolder(int index) {
        return getBookAt(index);
    }

    public void clearCovers() {
        refreshCover();
    }
}
