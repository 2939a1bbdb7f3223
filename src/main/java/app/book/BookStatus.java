package app.book;

/**
 * Download state of a shelf book: its key (the hash of its path), the fraction downloaded and the
 * download manager's status code.
 */
public class BookStatus {
    public int key;
    /** 0 to 1. */
    public float progress;
    public int downloadStatus;

    public BookStatus() {
    }

    public BookStatus(int key) {
        this.key = key;
    }
}
