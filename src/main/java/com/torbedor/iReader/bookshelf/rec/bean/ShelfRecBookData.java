package com.torbedor.iReader.bookshelf.rec.bean;

import com.torbedor.iReader.app.PATH;

import app.book.BookHolder;

/**
 * A book the server recommends for the shelf.
 */
public class ShelfRecBookData {
    public int bookId;
    public String bookName;
    public String author;
    public String picUrl;
    public String downloadUrl;
    public String fileName;

    /** The shelf entry for the book, marked as a recommendation, with its download address. */
    public BookHolder toBookHolder() {
        BookHolder holder = new BookHolder();
        holder.bookId = bookId;
        holder.bookName = bookName;
        holder.author = author == null ? "" : author;
        holder.downUrl = downloadUrl;
        holder.bookPath = PATH.getBookDir() + fileName;
        holder.shelfRecommend = true;
        return holder;
    }

    /** One entry of the server's list, as fastjson reads it. */
    public static class BooksBean {
        public int bookId;
        public String bookName;
        public String author;
        public String pic;
        public String downloadUrl;
        public String file;

        public ShelfRecBookData toShelfRecBookData() {
            ShelfRecBookData data = new ShelfRecBookData();
            data.bookId = bookId;
            data.bookName = bookName;
            data.author = author;
            data.picUrl = pic;
            data.downloadUrl = downloadUrl;
            data.fileName = file;
            return data;
        }
    }
}
