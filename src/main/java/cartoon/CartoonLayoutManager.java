package cartoon;

import com.torbedor.iReader.DB.SPHelper;

/**
 * The reading layouts kept per comic and orientation, as "openType,cartoonType,displayMode" under
 * "cartoon_layout_" + book id + "_p" (portrait) or "_l".
 */
public class CartoonLayoutManager {
    private static final CartoonLayoutManager INSTANCE = new CartoonLayoutManager();

    public static CartoonLayoutManager getInstance() {
        return INSTANCE;
    }

    /** The layout kept for the comic in that orientation, or null. */
    public CartoonLayoutResult getLayout(String bookId, boolean portrait) {
        String[] parts = SPHelper.getInstance().getString(key(bookId, portrait), "").split(",");
        if (parts.length != 3) {
            return null;
        }
        try {
            return new CartoonLayoutResult(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String key(String bookId, boolean portrait) {
        return "cartoon_layout_" + bookId + (portrait ? "_p" : "_l");
    }
}
