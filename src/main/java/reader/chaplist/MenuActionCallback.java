package reader.chaplist;

/**
 * Told of a tap on the chapter panel's bottom bar: 1 download chapters, 2 export notes, 3 the book's details.
 */
public interface MenuActionCallback {
    void onMenuAction(int action);
}
