package com.torbedor.iReader.core.serializedEpub.bean;

/**
 * What a serialized EPUB's download knows of its book: the shelf book it belongs to, its cover
 * and author, and whether it runs for the cloud shelf's sync (quietly, into a temporary path).
 */
public class BookCatalog {
    public int relBookId;
    public String author;
    public String curCoverPath;
    public boolean isCloudSync;
    public boolean notToast;
    public String cloudBookPathTmp;
}
