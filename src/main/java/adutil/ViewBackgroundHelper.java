package adutil;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Sets a view's background through setBackground (API 16 and up); false where that isn't there.
 */
public class ViewBackgroundHelper {

    public static boolean trySetBackground(View view, Drawable drawable) {
        try {
            view.setBackground(drawable);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
