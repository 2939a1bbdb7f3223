package cartoon;

import com.torbedor.iReader.cartoon.CartoonPaintHead;

/** What the page adapters ask of the comic being read: load a page's image. */
public interface CartoonReader {
    void loadPaint(CartoonPaintHead.CartoonPaintPage page, int taskOption);
}
