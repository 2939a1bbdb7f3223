package marker;

/**
 * The reader's place in a book while it is open (type 28 a comic): book, chapter and page, and
 * when it was last updated; released when the reader pauses or closes.
 */
public class CartoonMarker {
    public final int type;
    public final int bookId;
    public int chapterId;
    public int pageIndex;
    public float offsetX;
    public float offsetY;
    public long updateTime;
    public boolean released;

    public CartoonMarker(int type, int bookId, int chapterId, int pageIndex, float offsetX, float offsetY) {
        this.type = type;
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.pageIndex = pageIndex;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        update();
    }

    public void update() {
        updateTime = System.currentTimeMillis();
        released = false;
    }

    public void release() {
        released = true;
    }

    /** Releases it; {@code finished} when the book closes. */
    public void release(boolean finished, boolean sync) {
        released = true;
    }
}
