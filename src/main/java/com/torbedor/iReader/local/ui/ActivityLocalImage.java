/*
 * Sets up the file list for currentPath, limited to the book extensions in BOOK_TYPES, and loads
 * that folder at the end of onCreate. Taps on folders load the folder, and taps on books open the
 * book. The add-to-shelf button starts loadFilesTask. The loaded list comes back through
 * handleMessage, which fills the adapter, hides the progress and shows the current path.
 */
package com.torbedor.iReader.local.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.vellelor.cata.akmh.R;

import java.util.ArrayList;

import app.bookshelf.LaunchRouter;
import filelist.FileListAdapter;

/**
 * The local files page: the folder of the "openPath" extra (the book folder by default) with its
 * folders and books. A tap opens a folder, or a book in its reader; the boxes select books for
 * "add to shelf".
 */
public class ActivityLocalImage extends ActivityLocalBase {
    /**
     * Extensions are lower case and have no dot; they become fileTypes, which is passed to each
     * loadDirectory call.
     */
    public static final String[] BOOK_TYPES = {"txt", "epub", "umd", "chm", "pdf", "html", "htm", "doc", "docx",
            "xls", "xlsx", "ppt", "pptx", "wps", "hwn"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // currentPath is read after super.onCreate, so a value set there is kept; a null or empty
        // path falls back to the book folder.
        if (currentPath == null || currentPath.isEmpty()) {
            currentPath = PATH.getBookDir();
        }
        fileTypes = BOOK_TYPES;
        setContentView(R.layout.local_file_list);
        findViews();
        pageView = new FileListAdapter(this);
        fileListView = (LocalListView) findViewById(R.id.local_file_list);
        // The sort type is read from the "fileSortType" preference and is 2 when nothing is
        // stored.
        fileListView.setSortType(SPHelper.getInstance().getInt("fileSortType", 2));
        fileListView.setAdapter(pageView);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileItem item = pageView.getItem(position);
                // A folder replaces the listing with its contents. A label row that is not a
                // folder does nothing, and any other file opens through LaunchRouter.
                if (item.isDirectory()) {
                    loadDirectory(item.getFullPath(), fileTypes, false);
                } else if (!item.isLabel()) {
                    LaunchRouter.openLocalFile(ActivityLocalImage.this, item.getFullPath());
                }
            }
        });
        findViewById(R.id.local_add_shelf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFilesTask();
            }
        });
        loadDirectory(currentPath, fileTypes, false);
    }

    /** Message 802 brings the loader's list. */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 802) {
            @SuppressWarnings("unchecked")
            ArrayList<FileItem> files = (ArrayList<FileItem>) msg.obj;
            // The list goes in before the progress is hidden, and onLoadFinished then shows the
            // path of the folder that was loaded.
            setFileList(files);
            hideProgress();
            onLoadFinished();
            return true;
        }
        // Messages other than 802 are left to the base class.
        return super.handleMessage(msg);
    }

    @Override
    public void onLoadFinished() {
        pathView.setText(currentPath);
    }

    @Override
    public void onLetterSelected(int position) {
        // A negative position is clamped, so -1 scrolls to the first row and no negative index is
        // passed to setSelection.
        fileListView.setSelection(Math.max(0, position));
    }
}
