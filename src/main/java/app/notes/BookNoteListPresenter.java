/*
 * Loads and shows one book's cloud notes, and deletes single notes after the user confirms.
 * onCreate reads either a NoteBook or a BookUuid from the fragment arguments. onViewCreated shows
 * a cancelable progress dialog and posts loadTask, which calls NoteCloudManager.restoreNotes with
 * loadCallback. On success, the first list item becomes bookInfo, a NoteBook is built from it if
 * none was passed in, and the view shows it. confirmDelete deletes one idea in the cloud, and
 * finishWithResult returns the book id, delete flag and delete count to the view.
 */
package app.notes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cloud3.ui.BookNoteListFragment;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.io.Serializable;
import java.util.ArrayList;

import app.cloud.BaseCloudTask;
import app.cloud.BookInfoParser;
import app.cloud.NoteCloudManager;
import app.notes.info.NoteBookInfo;
import app.notes.info.NoteListCallback;

/**
 * 类描述：我的书签/笔记列表
 */
public class BookNoteListPresenter extends FragmentPresenter<BookNoteListFragment> {
    /* 支持的入口 */
    public static final String EXTRA_SUPPORT_ENTRANCE = "supportEntrance";
    /* 最大数量 */
    public static final String EXTRA_MAX_COUNT = "maxCount";

    /**
     * Either taken from the arguments or built by buildNoteBook after the first load; its mUnique
     * is the book id passed to deleteNotes.
     */
    public NoteBook noteBook = null;
    public String bookUuid = "";
    /**
     * Becomes true after the first successful delete and is returned as ActionDel.
     */
    public boolean actionDelete = false;
    public NoteBookInfo bookInfo;
    /**
     * Holds the running restore task so that cancelling the progress dialog can stop it; it is
     * cleared only there.
     */
    public BaseCloudTask request;
    public String bookName;
    /**
     * Counts successful deletes and is returned as DelCount; for example, three confirmed deletes
     * give 3.
     */
    public int deleteCount = 0;

    public BookNoteListPresenter(BookNoteListFragment view) {
        super(view);
    }

    /**
     * Builds a result only while the view is attached. The NoteBook is added as a Serializable
     * bundle entry only when it exists, while BookUuid, ActionDel and DelCount are always added.
     * The view receives result code 5.
     */
    public void finishWithResult() {
        if (isViewAttached()) {
            Intent intent = new Intent();
            if (noteBook != null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("NoteBook", noteBook);
                intent.putExtras(bundle);
            }
            intent.putExtra("BookUuid", bookUuid);
            intent.putExtra("ActionDel", actionDelete);
            LOG.D("YY", deleteCount + "");
            intent.putExtra("DelCount", deleteCount);
            getView().setResult(5, intent);
        }
    }

    public void removeDialogListener() {
        APP.removeOnDialogEventListener();
    }

    /**
     * A highlight's id is built from bookInfo's book path and the start and end positions, so
     * bookInfo must already be loaded; any other idea supplies its own unique. The single id goes
     * into a list because deleteNotes takes a list.
     */
    public void confirmDelete(final LocalIdeaBean bean) {
        String unique = "";
        if (bean instanceof BookHighLight) {
            unique = BookInfoParser.buildUnique(bookInfo.bookPath, bean.positionS,
                    bean.positionE);
        } else {
            unique = bean.getUnique();
        }
        final ArrayList<String> ids = new ArrayList<String>();
        ids.add(unique);
        APP.showDialog(APP.getString(R.string.notes_delete),
                APP.getString(R.string.cloud_my_notebook_delete), new IDefaultFooterListener() {

                    @Override
                    public void onEvent(int event, Object obj) {
                        // 11: 确认删除
                        if (event == 11) {
                            // Highlights are deleted with type 2 and every other idea with type 3;
                            // noteBook must be set by now, because its mUnique names the book.
                            int type;
                            if (bean instanceof BookHighLight) {
                                type = 2;
                            } else {
                                type = 3;
                            }
                            NoteCloudManager.getInstance().deleteNotes(type, noteBook.mUnique, ids,
                                    new NoteListCallback() {

                                        // A failed delete shows a network error toast and hides
                                        // the progress dialog whether or not the view is still
                                        // attached.
                                        @Override
                                        public void onError(int code) {
                                            APP.showToast(R.string.tip_net_error);
                                            APP.hideProgressDialog();
                                        }

                                        @Override
                                        public void onSuccess(ArrayList list) { // 删除成功后
                                            // The flag, count and list change only while the view
                                            // is attached, so a delete that finishes after the
                                            // screen is gone is not counted in the result.
                                            if (isViewAttached()) {
                                                APP.showToast(R.string.delete_bookNote_SUCC);
                                                actionDelete = true;
                                                deleteCount++;
                                                getView().removeNote(bean);
                                                APP.hideProgressDialog();
                                            }

                                        }
                                    });

                        }

                    }
                }, null);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A passed NoteBook takes precedence and also supplies the book name; with no arguments at
        // all, bookUuid stays empty.
        Bundle bundle = getView().getArguments();
        if (bundle != null) {
            Serializable noteBookBundle = bundle
                    .getSerializable("NoteBook");
            if (noteBookBundle != null) {
                noteBook = (NoteBook) noteBookBundle;
                bookUuid = noteBook.mUnique;
                bookName = noteBook.mBookName;
            } else {
                bookUuid = bundle.getString("BookUuid");
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only when the view and its handler exist. Posting loadTask 800 ms later
        // lets a cancel before then simply remove the pending task, while a later cancel stops the
        // running request instead.
        if (getView() != null && getView().getHandler() != null) {
            APP.showProgressDialog(APP.getString(R.string.cloud_load_my_notebook),
                    new APP.ProgressCancelListener() {
                        @Override
                        public void onCancel(Object obj) {
                            if (isViewAttached()) {
                                getView().getHandler().removeCallbacks(loadTask);
                                if (request != null) {
                                    request.cancel();
                                    request = null;
                                }
                            }
                        }
                    }, null);
            getView().getHandler().postDelayed(loadTask, 800);
        }

    }

    // 加载云端笔记数据的回调
    public NoteListCallback loadCallback = new NoteListCallback() {
        @Override
        public void onError(int code) {
            APP.showToast(R.string.tip_net_error);
            APP.hideProgressDialog();
        }

        @Override
        public void onSuccess(ArrayList list) {
            // The dialog is hidden before the attach check, so it closes even when the screen is
            // gone; the results are then applied through the view's handler.
            APP.hideProgressDialog();
            if (isViewAttached()) {
                getView().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the first item of the list is used, as the book's info.
                        bookInfo = (NoteBookInfo) list.get(0);
                        // A NoteBook passed in the arguments is kept; one is built from the loaded
                        // info only when none existed.
                        if (noteBook == null) {
                            buildNoteBook();
                        }
                        if (getView() != null) {
                            getView().showBookInfo(bookInfo);
                        }
                    }
                });
            }

        }
    };

    /**
     * Copies the loaded info into a new NoteBook with bookUuid as its id. A null bookmark list
     * counts as 0; for example, 4 bookmarks give mMarknums 4.
     */
    private void buildNoteBook() {
        noteBook = new NoteBook();
        noteBook.mUnique = bookUuid;
        noteBook.mBookName = bookInfo.bookName;
        noteBook.mBookType = bookInfo.bookType;
        noteBook.mLastUpdateTime = bookInfo.lastUpdateTime;
        noteBook.mMarknums = (bookInfo.bookMarks == null) ? 0 : bookInfo.bookMarks.size();
        // This count is the highlight list size. For example, 5 highlights give 5. A
        // null or empty list gives 0.
        noteBook.mNotenums = (bookInfo.highLights != null && bookInfo.highLights.size() > 0)
                ? bookInfo.highLights.size() : 0;
        noteBook.mReadpercent = bookInfo.readPercent;
        noteBook.mReadpostion = bookInfo.readPosition;
    }

    public Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            request = NoteCloudManager.getInstance().restoreNotes(bookUuid, loadCallback);
        }
    };

}
