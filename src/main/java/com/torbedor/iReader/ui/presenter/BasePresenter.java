package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;

/**
 * The logic behind a view (a page, a screen); the view hands it its events.
 */
public class BasePresenter<V> {
    public final V mView;

    public BasePresenter(V view) {
        mView = view;
    }

    public V getView() {
        return mView;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onDestroy() {
    }
}
