/*
 * Callback that reports a view's vertical scroll value as a float.
 */
package ui.callback;

import android.view.View;

public interface ScrollListener {
    void onScroll(View view, float y);
}
