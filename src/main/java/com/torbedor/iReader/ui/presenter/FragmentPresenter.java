package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * The logic behind a fragment, which forwards its lifecycle here; the fragment is its view.
 */
public class FragmentPresenter<F extends Fragment> extends BasePresenter<F> {
    public final F view;

    public FragmentPresenter(F fragment) {
        super(fragment);
        this.view = fragment;
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    /** The page's messages; true when handled here. */
    public boolean handleMessage(Message msg) {
        return false;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onDestroyView() {
    }

    /** The fragment is on an activity and has its views. */
    public boolean isViewAttached() {
        return view != null && view.isAdded() && view.getView() != null;
    }
}
