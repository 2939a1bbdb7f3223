package cartoonpager;

import com.torbedor.iReader.cartoon.CartoonPaintHead.CartoonPaintPage;

import java.util.List;

/**
 * The pages a comic reader's pager or list shows, between an optional head sentinel (pageIndex
 * Integer.MIN_VALUE, the previous chapter to come) and tail sentinel (Integer.MAX_VALUE, the next).
 */
public interface PagerDataSource {
    void setData(List<CartoonPaintPage> data);

    List<CartoonPaintPage> getData();

    /** Only the two sentinels. */
    void resetData();

    /** No pages and no sentinels. */
    void clearData();

    void prependData(List<CartoonPaintPage> data);

    void appendData(List<CartoonPaintPage> data);

    /** The first chapter is in: no previous chapter to come. */
    void removeHeadPlaceholder();

    /** The last chapter is in: no next chapter to come. */
    void removeTailPlaceholder();

    /** The position of page {@code offset} of chapter {@code chapterId}, or -1. */
    int indexOfChapter(int chapterId, int offset);

    int getFirstChapterId();

    int getLastChapterId();

    CartoonPaintPage get(int index);

    int getSize();
}
