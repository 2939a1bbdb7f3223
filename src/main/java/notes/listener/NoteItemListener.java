package notes.listener;

/**
 * Hears taps on a note row, by the row's position in the list.
 */
public interface NoteItemListener {
    void onClick(int position);

    void onLongClick(int position);
}
