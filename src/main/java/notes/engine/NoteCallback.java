package notes.engine;

/** A NoteEngine result: its code and what it carries. */
public interface NoteCallback {
    void onResult(int code, Object data);
}
