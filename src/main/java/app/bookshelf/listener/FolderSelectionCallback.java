package app.bookshelf.listener;

/**
 * Told when the "select all" of a folder tile on the shelf is tapped in edit mode.
 */
public interface FolderSelectionCallback {
    /** Selects every book of the folder, or unselects them all when all are selected. */
    void selectFolderBooks(String folderName);
}
