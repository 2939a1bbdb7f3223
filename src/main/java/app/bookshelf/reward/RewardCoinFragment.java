/*
 * Builds its view in code: a horizontal RecyclerView, with an error text over it in a FrameLayout
 * that is hidden at first. Once the view exists, it asks RewardTaskLoader for the tasks. The
 * callback shows the error text when the result is null, and passes the result, null or not, to
 * the adapter.
 */
package app.bookshelf.reward;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torbedor.iReader.bookshelf.rec.bean.ReadTimeTaskBean;
import com.vellelor.cata.akmh.R;

import java.util.List;

/**
 * The reading-time reward page ("page://RewardCoinFragment"): the user's reward tasks in a row,
 * as RewardTaskLoader loads them, or an error text when they could not be loaded.
 */
public class RewardCoinFragment extends Fragment {
    public RecyclerView listView;
    public TextView errorView;
    public RewardCoinAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getContext());
        listView = new RecyclerView(getContext());
        listView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        adapter = new RewardCoinAdapter(getContext());
        listView.setAdapter(adapter);
        errorView = new TextView(getContext());
        errorView.setText(R.string.reward_load_error);
        errorView.setVisibility(View.GONE);
        root.addView(listView);
        // Added last, the error text draws above the list.
        root.addView(errorView);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts here, so listView, errorView and adapter all exist before the callback
        // uses them.
        RewardTaskLoader.load(new RewardTaskLoader.Callback() {
            @Override
            public void onLoaded(List<ReadTimeTaskBean> tasks) {
                // getView() is null once the view is gone, so an answer that arrives late is
                // ignored and no detached views are touched.
                if (getView() == null) {
                    return;
                }
                errorView.setVisibility(tasks == null ? View.VISIBLE : View.GONE);
                adapter.setTasks(tasks);
                adapter.notifyDataSetChanged();
            }
        });
    }
}
