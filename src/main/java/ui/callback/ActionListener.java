/*
 * Callback for a view action carrying a position and an extra object.
 */
package ui.callback;

import android.view.View;

public interface ActionListener
{

    void onAction(View view, CharSequence action, int pos, Object extra);
}
