package app.notes.info;

import java.util.ArrayList;

/**
 * The answer of a cloud note task: the list it loaded (or changed), or an error code.
 */
public interface NoteListCallback {
    void onSuccess(ArrayList list);

    void onError(int code);
}
