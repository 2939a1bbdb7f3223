package subscribe.ui;

import android.view.View;

import adapter.ViewHolder;

/**
 * A list row: its view (rootView), the presenter its taps go to (viewPager) and the data it shows.
 */
public class BaseViewHolder<V extends View, P, D> extends ViewHolder {
    public V rootView;
    public P viewPager;
    public D data;

    public BaseViewHolder(V rootView, P presenter) {
        super(rootView);
        this.rootView = rootView;
        this.viewPager = presenter;
    }

    public void bind(D data, int position) {
        this.data = data;
    }
}
