/*
 * Shows one notebook's notes in a list whose rows come from CloudFragment.RowAdapter, and passes
 * the work to a BookNoteListPresenter created in onCreate, which also receives the view lifecycle
 * calls. showBookInfo, removeNote and setResult are how the presenter's results reach the screen
 * and the host activity. The fragment owns the one row list, mNotes, and the adapter reads it
 * directly rather than a copy.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.vellelor.cata.akmh.R;

import java.util.ArrayList;

import app.notes.BookNoteListPresenter;
import app.notes.info.NoteBookInfo;

/**
 * One cloud notebook (from the cloud page): the book's notes as the cloud keeps them, each with a
 * delete button. Its result (5) tells the cloud page how many were deleted.
 */
public class BookNoteListFragment extends BaseFragment {
    public BookNoteListPresenter mPresenter;
    public TextView mTitle;
    public ListView mList;
    public final ArrayList<LocalIdeaBean> mNotes = new ArrayList<>();
    public CloudFragment.RowAdapter<LocalIdeaBean> mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter must exist before onCreateView, which reads its bookName for the title.
        mPresenter = new BookNoteListPresenter(this);
        mPresenter.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.color.page_background);
        mTitle = new TextView(inflater.getContext());
        mTitle.setText(mPresenter.bookName);
        root.addView(mTitle);
        mList = new ListView(inflater.getContext());
        // A row's text is the summary, plus the remark on a new line when the remark is non-empty.
        // Pressing delete only asks the presenter to confirm; the row stays until removeNote is
        // called.
        mAdapter = new CloudFragment.RowAdapter<LocalIdeaBean>(mNotes) {
            @Override
            public String text(LocalIdeaBean note) {
                return note.summary + (note.remark == null || note.remark.isEmpty() ? "" : "\n" + note.remark);
            }

            @Override
            public void delete(LocalIdeaBean note) {
                mPresenter.confirmDelete(note);
            }
        };
        mList.setAdapter(mAdapter);
        // Height 0 with weight 1 lets the list fill whatever height the title leaves.
        root.addView(mList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPresenter.onViewCreated(view, savedInstanceState);
    }

    /**
     * Replaces every row with the info's highlights, each BookHighLight added as a LocalIdeaBean;
     * a null highLights list leaves the list empty. The title is overwritten with info.bookName.
     */
    public void showBookInfo(NoteBookInfo info) {
        mTitle.setText(info.bookName);
        mNotes.clear();
        if (info.highLights != null) {
            for (BookHighLight h : info.highLights) {
                mNotes.add(h);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Removes the note by equals, refreshes the list, then passes control to the presenter's
     * finishWithResult.
     */
    public void removeNote(LocalIdeaBean note) {
        mNotes.remove(note);
        mAdapter.notifyDataSetChanged();
        mPresenter.finishWithResult();
    }

    /**
     * Sets the result on the host activity; CloudFragment reads result 5 with the extras
     * "BookUuid" and "DelCount".
     */
    public void setResult(int resultCode, Intent data) {
        getActivity().setResult(resultCode, data);
    }

    @Override
    public void onDestroy() {
        // The presenter's dialog listener is removed before the fragment itself is torn down.
        mPresenter.removeDialogListener();
        super.onDestroy();
    }
}
