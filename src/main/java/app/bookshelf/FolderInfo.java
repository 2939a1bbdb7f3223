package app.bookshelf;

/**
 * One row of the shelf layout (table shelfItem): a book, a folder or the "add more" tile, with its
 * order on the shelf and inside its folder.
 */
public class FolderInfo {
    /** The book's row id; -1 for a folder. */
    public long itemId;
    /** 1 book, 2 folder, 3 book inside a folder, 5 the "add more" tile. */
    public int type;
    public int itemOrder;
    public int orderInFolder;
    /** The folder's name (for a book: the class it is shelved under). */
    public String folderName;
}
