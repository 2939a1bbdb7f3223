/*
 * Callback run when a ViewHolder is bound at a position.
 */
package ui.callback;

import adapter.ViewHolder;

public interface ItemBindListener {
    void onBind(ViewHolder holder, int pos);
}
