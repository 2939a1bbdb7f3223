package reader.chaplist;

/**
 * Told of a tap and a long tap on a row of the chapter panel's lists (a chapter or a bookmark).
 */
public interface CartoonFloatMessages {
    void onItemClick(Object item, ListAdapterBase adapter, int position);

    void onItemLongClick(Object item, ListAdapterBase adapter, int position);
}
