/*
 * DialogProvider whose shouldShow always returns true, while createBuilder returns null.
 */
package app.download4;

import android.content.Context;

public class DefaultDialogProvider implements DialogProvider {


    @Override
    public boolean shouldShow() {
        return true;
    }

    @Override
    public DialogBuilder createBuilder(Context context) {
        return null;
    }

    /**
     * Not part of DialogProvider; always returns false.
     */
    public boolean isEnabled() {
        return false;
    }
}
