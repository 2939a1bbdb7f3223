package reader;

/** What the comic reader's chapter actions ask of it: reload the chapter list. */
public interface CartoonActionCallback {
    void refreshChapters();
}
