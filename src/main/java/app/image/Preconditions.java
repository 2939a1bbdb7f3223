/*
 * Null checks that return their argument so they can wrap an expression inline.
 */
package app.image;

import android.support.annotation.Nullable;

public final class Preconditions {
    public static <T> T checkNotNull(@Nullable T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }

    public static <T> T checkNotNull(@Nullable T obj, @Nullable Object errorMessage) {
        if (obj == null) {
            // String.valueOf turns a null message into the text "null".
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return obj;
    }
}
