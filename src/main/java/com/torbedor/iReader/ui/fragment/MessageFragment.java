/*
 * Shows the user's messages in a RecyclerView built in code, not from a layout. The presenter is
 * created in onCreate, before any view exists. onCreateView builds an adapter that reads mItems
 * directly. Each onResume asks the presenter to load, and showMessages replaces mItems and redraws
 * the whole list.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.vellelor.cata.akmh.R;

import java.util.ArrayList;
import java.util.List;

import app.privetro.MsgSubscribePresenter;
import subscribe.ui.MsgSubscribeHolder;

/**
 * The message centre ("page://MessageFragment"): the user's messages, one MsgSubscribeHolder row
 * each.
 */
public class MessageFragment extends BaseFragment {
    public MsgSubscribePresenter mPresenter;
    public RecyclerView mList;
    public final List<MsgItemData> mItems = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new MsgSubscribePresenter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new RecyclerView(inflater.getContext());
        mList.setId(R.id.msg_list);
        mList.setBackgroundResource(R.color.page_background);
        mList.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        mList.setAdapter(new RecyclerView.Adapter<MsgSubscribeHolder>() {
            @Override
            public MsgSubscribeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Every row holder gets the same presenter instance.
                return new MsgSubscribeHolder(parent.getContext(), mPresenter);
            }

            @Override
            public void onBindViewHolder(MsgSubscribeHolder holder, int position) {
                // Each holder receives its position along with the item.
                holder.bind(mItems.get(position), position);
            }

            @Override
            public int getItemCount() {
                return mItems.size();
            }
        });
        return mList;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to the page, not only when it is first shown.
        mPresenter.load();
    }

    /**
     * Replaces the entire contents rather than appending. It goes through mList's adapter, so
     * onCreateView must already have run.
     */
    public void showMessages(List<MsgItemData> items) {
        mItems.clear();
        mItems.addAll(items);
        mList.getAdapter().notifyDataSetChanged();
    }
}
