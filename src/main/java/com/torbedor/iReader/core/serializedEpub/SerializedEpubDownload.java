package com.torbedor.iReader.core.serializedEpub;

import com.torbedor.iReader.core.download.CloudDownload;

import app.book.BookHolder;

/**
 * The download of a serialized EPUB's book file (its header) into the book queue, as a shelf book
 * of type 24.
 */
public class SerializedEpubDownload extends CloudDownload {
    /** Whether the user is told when the book is in. */
    public final boolean showToast;

    public SerializedEpubDownload(boolean showToast) {
        super(new BookHolder());
        this.showToast = showToast;
        holder.bookType = 24;
    }

    @Override
    public void init(String url, String filePathName, int startSize, boolean replace) {
        super.init(url, filePathName, startSize, replace);
        holder.downUrl = url;
        holder.bookPath = filePathName;
    }
}
