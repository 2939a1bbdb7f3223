package app.bookshelf.listener;

/**
 * The shelf grid's hold on its adapter while an item is dragged: the dragged position is hidden.
 */
public interface ShelfViewListener {
    int getHiddenPosition();

    void setHiddenPosition(int position);
}
