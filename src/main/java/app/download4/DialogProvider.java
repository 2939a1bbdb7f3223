/*
 * Pairs a show-or-not check with per-Context DialogBuilder creation.
 */
package app.download4;

import android.content.Context;

public interface DialogProvider {

    boolean shouldShow();

    DialogBuilder createBuilder(Context context);
}
