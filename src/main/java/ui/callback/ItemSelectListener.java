/*
 * Callback that reports which position was selected in a view.
 */
package ui.callback;

import android.view.View;

public interface ItemSelectListener {

    void onItemSelected(View view, int pos);
}
