/*
 * Builds a page with a row of three buttons over one list that switches between two RowAdapters,
 * one for notebooks and one for cloud-shelf books. Each switch sets the adapter at once and then
 * fetches fresh rows from NoteCloudManager; the success callbacks post to the fragment's handler
 * before changing the lists, so the rows an adapter reads change only on that thread. Deletions go
 * through delete tasks, and result 5 removes the row. Opening a notebook starts
 * BookNoteListFragment for result, and restoring the shelf compares the cloud list with the local
 * shelf database before asking how to merge.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.vellelor.cata.akmh.R;

import java.util.ArrayList;
import java.util.List;

import app.cloud.AlbumDeleteTask;
import app.cloud.BookDeleteTask;
import app.cloud.NoteCloudManager;
import app.cloud.NoteDeleteTask;
import app.notes.CloudRestoreDialog;
import app.notes.info.NoteListCallback;
import app.shelf.BookShelfActions;
import model.BookInfo;
import model.BookListCallback;
import router.ActivityPageHost;

/**
 * The user's cloud (Mine → cloud, "page://CloudFragment"): the notebooks, each opening its notes in
 * BookNoteListFragment, and the cloud shelf's books, which can be put back on the shelf. Each row
 * can be deleted from the cloud.
 */
public class CloudFragment extends BaseFragment {
    /**
     * The request code for the notebook page; onActivityResult ignores any other code.
     */
    public static final int REQUEST_NOTEBOOK = 1;

    public ListView mList;
    /**
     * Both lists are handed by reference to their adapters, so clear or addAll followed by
     * notifyDataSetChanged is enough to update what is shown.
     */
    public final ArrayList<NoteBook> mNoteBooks = new ArrayList<>();
    public final ArrayList<BookInfo> mBooks = new ArrayList<>();
    public RowAdapter<NoteBook> mNoteBookAdapter;
    public RowAdapter<BookInfo> mBookAdapter;
    public CloudRestoreDialog mRestoreDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.color.page_background);
        LinearLayout tabs = new LinearLayout(inflater.getContext());
        root.addView(tabs);
        mList = new ListView(inflater.getContext());
        root.addView(mList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Each adapter supplies its row text and routes the row's delete button to this fragment's
        // delete method for that kind of row.
        mNoteBookAdapter = new RowAdapter<NoteBook>(mNoteBooks) {
            @Override
            public String text(NoteBook book) {
                // Shows the notebook name, then the mark and note counts formatted through
                // cloud_notebook_counts.
                return book.mBookName + "\n" + getString(R.string.cloud_notebook_counts, book.mMarknums, book.mNotenums);
            }

            @Override
            public void delete(NoteBook book) {
                deleteNoteBook(book);
            }
        };
        mBookAdapter = new RowAdapter<BookInfo>(mBooks) {
            @Override
            public String text(BookInfo book) {
                return book.bookName + "\n" + book.author;
            }

            @Override
            public void delete(BookInfo book) {
                deleteBook(book);
            }
        };
        addButton(tabs, R.string.cloud_notebooks, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNoteBooks();
            }
        });
        addButton(tabs, R.string.cloud_books, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBooks();
            }
        });
        addButton(tabs, R.string.cloud_restore_shelf, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreShelf();
            }
        });
        // Only notebook rows open anything; while the book adapter is shown, row clicks do
        // nothing. The position indexes mNoteBooks directly, because that adapter reads that same
        // list.
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mList.getAdapter() == mNoteBookAdapter) {
                    openNoteBook(mNoteBooks.get(position));
                }
            }
        });
        // The page opens on the notebooks list.
        showNoteBooks();
        return root;
    }

    private void addButton(LinearLayout tabs, int text, View.OnClickListener listener) {
        Button button = new Button(tabs.getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        tabs.addView(button);
    }

    /**
     * The list switches at once and keeps showing the previous notebook rows until the fetch
     * answers. On error only a toast appears and the rows stay as they were.
     */
    public void showNoteBooks() {
        mList.setAdapter(mNoteBookAdapter);
        NoteCloudManager.getInstance().fetchNoteBooks(new NoteListCallback() {
            @Override
            public void onSuccess(final ArrayList list) {
                // Rows are replaced on the handler's thread, where the adapter reads them.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mNoteBooks.clear();
                        mNoteBooks.addAll(list);
                        mNoteBookAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onError(int code) {
                APP.showToast(R.string.tip_net_error);
            }
        });
    }

    /**
     * The same pattern as showNoteBooks, for the cloud shelf's books. The page counts in the
     * callback are not used; only the books delivered are listed.
     */
    public void showBooks() {
        mList.setAdapter(mBookAdapter);
        NoteCloudManager.getInstance().fetchBookListPage(new BookListCallback() {
            @Override
            public void onLoaded(int pageIndex, final ArrayList<BookInfo> books, int totalPages, int totalBooks) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mBooks.clear();
                        mBooks.addAll(books);
                        mBookAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onError(String msg) {
                APP.showToast(R.string.tip_net_error);
            }
        }, 1);
    }

    public void openNoteBook(NoteBook book) {
        Bundle args = new Bundle();
        // The notebook goes to BookNoteListFragment as a Serializable under "NoteBook", hosted by
        // ActivityPageHost.
        args.putSerializable("NoteBook", book);
        startActivityForResult(ActivityPageHost.newIntent(getActivity(), BookNoteListFragment.class, args), REQUEST_NOTEBOOK);
    }

    /** A notebook's page tells how many notes it deleted; the notebook's count follows. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result 5 that carries data changes anything; a cancelled or different result leaves
        // the counts as they are.
        if (requestCode != REQUEST_NOTEBOOK || resultCode != 5 || data == null) {
            return;
        }
        String unique = data.getStringExtra("BookUuid");
        for (NoteBook book : mNoteBooks) {
            // Every notebook whose mUnique matches has its note count lowered, clamped at 0: e.g.
            // 3 notes with "DelCount" 5 gives 0, and a missing "DelCount" subtracts 0.
            if (book.mUnique.equals(unique)) {
                book.mNotenums = Math.max(0, book.mNotenums - data.getIntExtra("DelCount", 0));
            }
        }
        mNoteBookAdapter.notifyDataSetChanged();
    }

    /**
     * The task's result code decides, in deleted, whether the row goes.
     */
    public void deleteNoteBook(final NoteBook book) {
        new NoteDeleteTask(book.mUnique, book.mBookName).delete(new NoteDeleteTask.Callback2() {
            @Override
            public void onResult(int what, String notes, String bookId) {
                deleted(what, mNoteBooks, book, mNoteBookAdapter);
            }
        });
    }

    /** Types 26 and 27 (albums) go through the album delete, the others through the book delete. */
    public void deleteBook(final BookInfo book) {
        if (book.type == 26 || book.type == 27) {
            // Album rows pass their type on as a string, along with the id and name.
            new AlbumDeleteTask(book.bookId, book.bookName, String.valueOf(book.type)).execute(new AlbumDeleteTask.Callback2() {
                @Override
                public void onResult(int what, String notes, String bookId) {
                    deleted(what, mBooks, book, mBookAdapter);
                }
            });
        } else {
            new BookDeleteTask(book.bookId, book.bookName).delete(new BookDeleteTask.DeleteCallback() {
                @Override
                public void onResult(int resultCode, String bookIds, String tag) {
                    deleted(resultCode, mBooks, book, mBookAdapter);
                }
            });
        }
    }

    /**
     * Posts to the handler. Result 5 removes the row by equals, refreshes the adapter and shows
     * cloud_deleted; any other code keeps the row and shows the network error toast.
     */
    private <T> void deleted(final int result, final List<T> rows, final T row, final BaseAdapter adapter) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (result == 5) {
                    rows.remove(row);
                    adapter.notifyDataSetChanged();
                    APP.showToast(R.string.cloud_deleted);
                } else {
                    APP.showToast(R.string.tip_net_error);
                }
            }
        });
    }

    /**
     * Puts the cloud shelf's books on the shelf, after asking: merge keeps the shelf's books,
     * overwrite removes those the cloud shelf does not hold, cancel changes nothing.
     */
    public void restoreShelf() {
        // Restoring starts from a fresh fetch of the cloud book list, and the question is asked on
        // the handler's thread once the list arrives; a failed fetch only shows a toast.
        NoteCloudManager.getInstance().fetchBookList(new BookListCallback() {
            @Override
            public void onLoaded(int pageIndex, final ArrayList<BookInfo> books, int totalPages, int totalBooks) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        askRestore(books);
                    }
                });
            }

            @Override
            public void onError(String msg) {
                APP.showToast(R.string.tip_net_error);
            }
        }, 0);
    }

    /**
     * Reads every shelf row into two parallel lists, where index i holds the same row's database
     * id and bookid; the cursor is closed once it has been read.
     */
    private void askRestore(final ArrayList<BookInfo> books) {
        final ArrayList<Long> shelf = new ArrayList<>();
        final ArrayList<Integer> shelfIds = new ArrayList<>();
        Cursor cursor = DBAdapter.getInstance().queryBooks(null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                shelf.add(cursor.getLong(cursor.getColumnIndex("id")));
                shelfIds.add(cursor.getInt(cursor.getColumnIndex("bookid")));
            }
            cursor.close();
        }
        mRestoreDialog = new CloudRestoreDialog();
        // The first argument says whether the shelf holds any book at all.
        mRestoreDialog.showRestoreWindow(!shelf.isEmpty(), getString(R.string.cloud_restore_msg), new CloudRestoreDialog.RestoreCallback() {
            @Override
            public void onChoice(int event) {
                if (event == CloudRestoreDialog.RESULT_CANCEL) {
                    return;
                }
                // Each cloud bookId has to parse as an integer for the comparison; a non-numeric
                // one makes parseInt throw and stops the restore at that point.
                ArrayList<Integer> cloudIds = new ArrayList<>();
                for (BookInfo book : books) {
                    cloudIds.add(Integer.parseInt(book.bookId));
                }
                // Overwrite only: shelf rows whose bookid is not in the cloud are deleted by their
                // database id. For example, shelf bookids {10, 20} against cloud {20, 30} deletes
                // the row for 10.
                for (int i = 0; event == CloudRestoreDialog.RESULT_OVERWRITE && i < shelf.size(); i++) {
                    if (!cloudIds.contains(shelfIds.get(i))) {
                        DBAdapter.getInstance().deleteBook(shelf.get(i));
                    }
                }
                // Both merge and overwrite then open or download each cloud book missing from the
                // shelf as it was read. Continuing the example, 30 is requested through
                // URL_BOOK_DOWNLOAD_CMD + 30, while 20 is left alone.
                for (BookInfo book : books) {
                    int id = Integer.parseInt(book.bookId);
                    if (!shelfIds.contains(id)) {
                        BookShelfActions.openBookOrDownload(id, book.type, URL.URL_BOOK_DOWNLOAD_CMD + id, false);
                    }
                }
            }
        }, null);
    }

    /** Rows of a name and a delete button. */
    public abstract static class RowAdapter<T> extends BaseAdapter {
        /**
         * The fragment's own list, not a copy; whoever changes it must call notifyDataSetChanged.
         */
        public final List<T> rows;

        public RowAdapter(List<T> rows) {
            this.rows = rows;
        }

        public abstract String text(T row);

        public abstract void delete(T row);

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it changes whenever a row is removed above it.
            return position;
        }

        /**
         * A fresh row is built on every call and convertView is never reused. The delete button is
         * made non-focusable so that clicks on the row itself still reach the list's item click
         * listener.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final T row = rows.get(position);
            LinearLayout view = new LinearLayout(parent.getContext());
            TextView name = new TextView(parent.getContext());
            name.setId(R.id.cloud_item_name);
            name.setText(text(row));
            view.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button delete = new Button(parent.getContext());
            delete.setId(R.id.cloud_item_delete);
            delete.setText(R.string.cloud_delete);
            delete.setFocusable(false);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes the row captured when this view was built, not whatever currently
                    // sits at this position.
                    delete(row);
                }
            });
            view.addView(delete);
            return view;
        }
    }
}
