/*
 * Builds, in code, the page that lists books with a price reminder. A frame holds a list and an
 * error text on top of each other, and only one of them is visible at a time. The fragment's
 * lifecycle steps are passed on to the presenter. The presenter's book list reaches the screen
 * through refreshList.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.cata.akmh.R;

import app.bookshelf.PriceRemindAdapter;
import dorsara.presenter.PriceRemindPresenter;

/**
 * The shelf's price-reminder page: the list of books with a reminder, or an error text when it
 * could not be loaded.
 */
public class PriceRemindFragment extends Fragment {
    /**
     * Created together with the fragment, so it already exists when onCreate passes the call on;
     * the adapter is handed this same presenter.
     */
    public final PriceRemindPresenter presenter = new PriceRemindPresenter(this);
    public RecyclerView listView;
    public TextView errorView;
    public PriceRemindAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Children added without layout params fill the whole frame, so the list and the error
        // text overlap.
        FrameLayout root = new FrameLayout(getContext());
        listView = new RecyclerView(getContext());
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new PriceRemindAdapter(getContext(), presenter);
        listView.setAdapter(adapter);
        errorView = new TextView(getContext());
        errorView.setText(R.string.price_remind_load_error);
        // Hidden at first, so the list shows until showErrorView is called.
        errorView.setVisibility(View.GONE);
        root.addView(listView);
        root.addView(errorView);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called after the view and its fields exist.
        presenter.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        presenter.onDestroy();
        super.onDestroy();
    }

    public void showContentView() {
        listView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
    }

    public void showErrorView() {
        listView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * The fields are null until onCreateView has run, so a call before that throws. The whole item
     * set is replaced, and every row is redrawn.
     */
    public void refreshList() {
        adapter.setItems(presenter.getPriceRemindBooks());
        adapter.notifyDataSetChanged();
    }
}
