package app.folder;

/**
 * The open folder's grid hold on its adapter: the dragged position is hidden, and the books are
 * read again after a change.
 */
public interface FolderSelectionCallback {
    int getSelectedPosition();

    void setSelectedPosition(int position);

    void reloadItems();
}
