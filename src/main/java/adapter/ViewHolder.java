/*
 * Wraps a row's root view for a RecyclerView adapter and adds nothing more.
 */
package adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A list row's views.
 */
public class ViewHolder extends RecyclerView.ViewHolder {
    public ViewHolder(View itemView) {
        super(itemView);
    }
}
