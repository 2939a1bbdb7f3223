package com.torbedor.iReader.core.serializedEpub.bean;

/**
 * One chapter of a serialized EPUB to fetch: its book, number and address. skipDrm leaves the
 * chapter's key to its pack, which fetches keys in groups.
 */
public class DownloadInfo {
    public int bookId;
    public String bookName;
    public int chapterId;
    public String downloadUrl;
    public boolean skipDrm;
}
