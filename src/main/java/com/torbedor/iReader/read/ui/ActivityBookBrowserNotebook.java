/*
 * Opens a handwritten notebook whose path arrives in the "FilePath" extra and lists its pages in a
 * RecyclerView. onCreate sets the engine's callback before requestLoad so the load result is not
 * missed. A successful load triggers requestAllPages, whose result is handed to the adapter on the
 * UI thread. A failed load shows a toast and closes the screen, and onDestroy asks the engine to
 * quit.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.vellelor.cata.akmh.R;

import java.util.List;

import app.privetro.NoteContext;
import notes.adapter.NoteListAdapter;
import notes.engine.NoteCallback;
import notes.engine.NoteEngine;

/**
 * The handwritten-notebook (HWN) reader: loads the notebook at the "FilePath" extra with a
 * NoteEngine and lists its pages, each drawn by the engine (and kept in the page cache).
 */
public class ActivityBookBrowserNotebook extends Activity {
    public NoteEngine mEngine;
    public RecyclerView mPages;
    public NoteListAdapter mAdapter;

    public static void start(Activity activity, String path) {
        Intent intent = new Intent(activity, ActivityBookBrowserNotebook.class);
        intent.putExtra("FilePath", path);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEngine = new NoteEngine();
        mPages = new RecyclerView(this);
        mPages.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new NoteListAdapter(this, new NoteContext(mEngine, 1));
        mPages.setAdapter(mAdapter);
        setContentView(mPages);
        mEngine.setCallback(new NoteCallback() {
            @Override
            public void onResult(int code, Object data) {
                // Any load result code other than 1048579 is treated as failure.
                if (code != 1048579) {
                    // The engine may call back off the main thread, so UI work goes through
                    // runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            APP.showToast(R.string.notebook_open_fail);
                            finish();
                        }
                    });
                    return;
                }
                mEngine.requestAllPages(new NoteCallback() {
                    @Override
                    public void onResult(int code, final Object pages) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The engine's result object is cast to a list of pages for the
                                // adapter.
                                mAdapter.setNotes((List<NotePage>) pages);
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
        });
        mEngine.requestLoad(getIntent().getStringExtra("FilePath"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mEngine.requestQuit();
    }
}
