package bookcheck;

import com.torbedor.iReader.DB.SPHelper;

/** Books whose DRM dialog the user chose not to see again ("drm_dialog_skip_" + book id). */
public class BookChecker {
    public static boolean shouldSkipDrmDialog(int bookId) {
        return SPHelper.getInstance().getBoolean("drm_dialog_skip_" + bookId, false);
    }
}
