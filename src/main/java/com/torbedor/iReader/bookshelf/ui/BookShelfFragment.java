/*
 * Builds the shelf page in code and routes taps to several singleton managers. onCreateView lays
 * out a search row, a category chip bar, an edit bar and three stacked grids (shelf, open folder,
 * search results); visibility switches decide which grid shows. Shelf entries and folder books
 * come from app.shelf.BookShelfManager, which reload re-reads; the edit mode and the selected
 * books are read from a separate app.bookshelf.BookShelfManager; search goes through a third
 * manager, app.bookshelf.data.BookShelfManager. onResume reloads and then starts the online
 * requests, and the recommendation result comes back through recListener, which triggers another
 * reload. Deleting, moving and choosing categories write to the database or the settings and then
 * call reload.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.rec.bean.ShelfRecBookData;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.vellelor.cata.akmh.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import app.book.BookHolder;
import app.book.ReadPosition;
import app.bookshelf.BookFolderCursorAdapter;
import app.bookshelf.BookFolderListAdapter;
import app.bookshelf.BookShelfAdapter;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayer;
import app.bookshelf.FirstOpenBookHelper;
import app.bookshelf.FolderInfo;
import app.bookshelf.LaunchRouter;
import app.shelf.BookShelfActions;
import app.shelf.BookShelfClassManager;
import app.shelf.BookShelfManager;
import app.shelf.FreeLimitManager;
import app.shelf.ShelfDialogManager;
import app.shelf.ShelfRecManager;
import app.shelf.ShelfSyncManager;
import cartoon.CartoonUtil;
import gift.GiftInfo;
import gift.GiftPopupController;
import gift.IdeaRequest;

/**
 * The shelf page: the books and folders of the local shelf in a grid or a list; a folder opens
 * to show its books; a long press starts edit mode, where taps select and unselect and the
 * selection can be deleted from the shelf or moved into a folder; a search box finds shelf books
 * by name or pinyin. Its bubble tips close when the page is left. Each time it shows it asks the
 * server for its gift popup, its recommended books (tiles after the shelf's own; a tap downloads
 * one onto the shelf), the day's limited-free times and, once, the first-open campaign book.
 * A tap on a book opens it in its reader, fetching it first when it is not on the device; a
 * limited-free book shows its remaining free time. Chosen categories (folders) narrow the shelf to
 * their books; the choice is kept in the settings.
 */
public class BookShelfFragment extends BaseFragment {

    /**
     * isEditMode treats every value other than Normal as edit mode, so both edit values count as
     * editing.
     */
    public enum ShelfMode {
        Normal, Edit_Normal, Eidt_Drag
    }

    /**
     * Column count shared by the shelf, folder and search grids; list mode sets the shelf grid to
     * one column instead.
     */
    public static final int GRID_COLUMNS = 3;

    public EditText searchInput;
    public Button layoutToggle;
    public Button categoriesButton;
    public LinearLayout classBar;
    public LinearLayout editBar;
    public TextView selectedCountText;
    public Button deleteButton;
    public Button moveButton;
    public Button doneButton;
    /**
     * shelfGrid, folderPanel and searchGrid sit in the same vertical space, each with weight 1,
     * and the code keeps only one of them visible at a time.
     */
    public GridView shelfGrid;
    public LinearLayout folderPanel;
    public TextView folderTitle;
    public GridView folderGrid;
    public GridView searchGrid;

    /**
     * Created in onCreateView and used by reload, setListMode and the click handlers, so none of
     * these may run before the view exists.
     */
    public BookShelfAdapter shelfAdapter;
    /** The voice book's cover shows its wave while it plays. */
    public final Runnable voiceListener = new Runnable() {
        @Override
        public void run() {
            // Redraws the whole shelf grid rather than only the voice book's cell. It is
            // registered with VoiceTaskManager in onCreateView and removed in onDestroyView.
            shelfAdapter.notifyDataSetChanged();
        }
    };
    public BookFolderListAdapter folderAdapter;
    public BookFolderListAdapter searchAdapter;
    /**
     * Name of the folder whose panel is open, or null when the top-level shelf shows; reload and
     * search use it to decide what to show.
     */
    public String openFolderName;
    public boolean listMode;
    public GiftPopupController giftPopup;
    /**
     * Created with the fragment and outlives its views, so its listener guards against a missing
     * view before touching any widget.
     */
    public final ShelfRecManager recManager = new ShelfRecManager();

    public final ShelfRecManager.ShelfRecListener recListener = new ShelfRecManager.ShelfRecListener() {
        @Override
        public void onSuccess(ArrayList<ShelfRecBookData> datas) {
            List<BookHolder> books = new ArrayList<>();
            // A null result is treated as an empty list, which clears any recommendations held
            // before.
            for (ShelfRecBookData data : datas == null ? new ArrayList<ShelfRecBookData>() : datas) {
                books.add(data.toBookHolder());
            }
            // Replaces the whole recommendation list held by the shelf manager; reload then shows
            // the new tiles.
            BookShelfManager.getInstance().recommendations = books;
            // The reply can arrive after onDestroyView, when classBar and the adapters no longer
            // belong to a live view, so reload runs only while a view exists.
            if (getView() != null) {
                reload();
            }
        }

        // A failed request leaves the recommendations from the last success in place.
        @Override
        public void onFail() {
        }

        @Override
        public void onLoading() {
        }
    };

    public final app.bookshelf.BookShelfManager.OnCountChangedListener selectionListener =
            new app.bookshelf.BookShelfManager.OnCountChangedListener() {
                @Override
                public void onCountChanged(int count) {
                    // The widget is checked because the count can change while no view is built.
                    if (selectedCountText != null) {
                        selectedCountText.setText(getString(R.string.bookshelf_selected_count, count));
                    }
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout topBar = new LinearLayout(context);
        searchInput = new EditText(context);
        searchInput.setHint(R.string.bookshelf_search_hint);
        searchInput.setSingleLine(true);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs the search on every edit of the text; trimming means a box holding only
                // spaces restores the normal shelf view.
                search(s.toString().trim());
            }
        });
        topBar.addView(searchInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layoutToggle = button(context, R.string.bookshelf_show_list, topBar);
        layoutToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press flips between list and grid.
                setListMode(!listMode);
            }
        });
        categoriesButton = button(context, R.string.bookshelf_categories, topBar);
        categoriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCategories();
            }
        });
        root.addView(topBar);
        classBar = new LinearLayout(context);
        root.addView(classBar);

        editBar = new LinearLayout(context);
        // Hidden until enterEditMode shows it.
        editBar.setVisibility(View.GONE);
        selectedCountText = new TextView(context);
        editBar.addView(selectedCountText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        deleteButton = button(context, R.string.bookshelf_delete, editBar);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelected();
            }
        });
        moveButton = button(context, R.string.bookshelf_move_to_folder, editBar);
        moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoveToFolder();
            }
        });
        doneButton = button(context, R.string.bookshelf_edit_done, editBar);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitEditMode();
            }
        });
        root.addView(editBar);

        shelfAdapter = new BookShelfAdapter(context);
        shelfGrid = new GridView(context);
        shelfGrid.setNumColumns(GRID_COLUMNS);
        shelfGrid.setAdapter(shelfAdapter);
        shelfGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onShelfItemClick(view, position);
            }
        });
        shelfGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The handler's return value decides whether the long press counts as handled.
                return onShelfItemLongClick(view, position);
            }
        });
        root.addView(shelfGrid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        folderPanel = new LinearLayout(context);
        folderPanel.setOrientation(LinearLayout.VERTICAL);
        folderPanel.setVisibility(View.GONE);
        LinearLayout folderBar = new LinearLayout(context);
        folderTitle = new TextView(context);
        folderBar.addView(folderTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        button(context, R.string.bookshelf_close_folder, folderBar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFolder();
            }
        });
        folderPanel.addView(folderBar);
        folderGrid = new GridView(context);
        folderGrid.setNumColumns(GRID_COLUMNS);
        folderGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside edit mode a tap on a book inside an open folder does nothing here.
                if (isEditMode()) {
                    folderAdapter.setSelected(position, !folderAdapter.isSelected(position));
                }
            }
        });
        folderGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the shelf grid, a long press here enters edit mode for every item, with
                // no check that the item can be selected.
                enterEditMode();
                folderAdapter.setSelected(position, true);
                return true;
            }
        });
        folderPanel.addView(folderGrid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(folderPanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        searchGrid = new GridView(context);
        searchGrid.setNumColumns(GRID_COLUMNS);
        searchGrid.setVisibility(View.GONE);
        root.addView(searchGrid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Both listeners are added here and removed in onDestroyView, so each view created adds
        // exactly one of each.
        app.bookshelf.BookShelfManager.getInstance().addListener(selectionListener);
        voice.VoiceTaskManager.getInstance().listeners.add(voiceListener);
        giftPopup = new GiftPopupController(this);
        recManager.setListener(recListener);
        BookShelfClassManager classes = BookShelfClassManager.getInstance();
        // With no category chosen yet, every saved category is marked checked. The selection is
        // therefore never left empty when the view is created.
        if (!classes.hasSelected()) {
            for (ReadPosition card : classes.loadBookShelfClassList()) {
                classes.setClassState(card.anchor, (int) BookShelfClassManager.STATE_CHECKED);
            }
        }
        return root;
    }

    /**
     * Creates a button, appends it to the given bar and returns it so the caller can attach its
     * click handler.
     */
    private static Button button(Context context, int text, LinearLayout parent) {
        Button button = new Button(context);
        button.setText(text);
        parent.addView(button);
        return button;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both steps run on every resume: reload shows the stored shelf at once, and fetchOnline
        // asks the server for fresh data.
        reload();
        fetchOnline();
    }

    /** The gift popup, the recommendations, the limited-free times, the first-open book. */
    public void fetchOnline() {
        // A gift popup that is already showing is not fetched again; a fetched one is shown only
        // after its image has loaded.
        if (!giftPopup.isShowing()) {
            giftPopup.fetchGift(new IdeaRequest() {
                @Override
                public void onBitmapLoaded(GiftInfo gift, Bitmap bitmap) {
                    giftPopup.setGift(gift, bitmap);
                    giftPopup.tryShow();
                }
            });
        }
        // The argument 10 is passed through to the recommendation request; its result arrives in
        // recListener.
        recManager.loadShelfRecBooks(10);
        FreeLimitManager.getInstance().refreshFreeLimit(false);
        // The first-open book is requested only while FirstOpenBookHelper reports a first open,
        // and its reply is delivered through this fragment's handler.
        if (FirstOpenBookHelper.isFirstOpen()) {
            FirstOpenBookHelper.requestFirstOpenBook(getHandler());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Shelf dialogs are closed whenever the page is left.
        ShelfDialogManager.getInstance().dismissDialogs();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        app.bookshelf.BookShelfManager.getInstance().removeListener(selectionListener);
        voice.VoiceTaskManager.getInstance().listeners.remove(voiceListener);
        // The gift popup is closed together with the view it was built for.
        giftPopup.dismiss();
    }

    /** Reads the shelf again and shows it, and the open folder's books. */
    public void reload() {
        // Re-reads the shelf data before the adapter is told to redraw; the order matters because
        // the adapter shows what the manager holds.
        BookShelfManager.getInstance().load();
        shelfAdapter.notifyDataSetChanged();
        classBar.removeAllViews();
        Set<String> chosen = BookShelfClassManager.getInstance().getSelectedKeys();
        // The chosen set is copied into a list, so each chip keeps its own final name. A null set
        // gives no chips.
        for (final String className : chosen == null ? new ArrayList<String>() : new ArrayList<>(chosen)) {
            Button chip = new Button(getActivity());
            chip.setText(getString(R.string.bookshelf_category_remove, className));
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing a chip's category and saving it calls reload, which rebuilds the
                    // chip bar without that chip.
                    BookShelfClassManager.getInstance().removeClass(className);
                    saveCategories();
                }
            });
            classBar.addView(chip);
        }
        if (openFolderName != null) {
            CopyOnWriteArrayList<BookHolder> books = BookShelfManager.getInstance().getFolderBooks(openFolderName);
            // When the open folder no longer exists or has become empty, for example after its
            // books were deleted or moved, the folder panel closes and the shelf shows again.
            if (books == null || books.isEmpty()) {
                closeFolder();
            } else {
                folderAdapter.setItems(books);
            }
        }
    }

    /** The list (one row per item, with texts beside the cover) or the grid of covers. */
    public void setListMode(boolean list) {
        listMode = list;
        // Item view type 1 is the list row and 2 is the cover tile; the grid's column count
        // changes together with it.
        shelfAdapter.setItemViewType(list ? 1 : 2);
        shelfGrid.setNumColumns(list ? 1 : GRID_COLUMNS);
        layoutToggle.setText(list ? R.string.bookshelf_show_grid : R.string.bookshelf_show_list);
        shelfAdapter.notifyDataSetChanged();
    }

    public void onShelfItemClick(View view, int position) {
        // Positions map to entries of app.shelf.BookShelfManager, which include folders and
        // recommended tiles; an unknown position is ignored.
        BookShelfManager.ShelfEntry entry = BookShelfManager.getInstance().getEntry(position);
        if (entry == null) {
            return;
        }
        // In edit mode a tap never opens anything. On a folder it selects all the folder's books
        // when the cell is a BookImageView. On a book it toggles the book only if the book can be
        // selected.
        if (isEditMode()) {
            if (BookShelfManager.isFolderEntry(entry) && view instanceof BookImageView) {
                ((BookImageView) view).selectAllInFolder();
            } else if (shelfAdapter.isSelected(position)) {
                // In this adapter isSelected tells whether the item can be selected and
                // isSelectable whether it is selected now.
                shelfAdapter.setSelected(position, !shelfAdapter.isSelectable(position));
            }
        } else if (BookShelfManager.isFolderEntry(entry)) {
            // Outside edit mode the branches are checked in order: folder, recommended tile,
            // cartoon (judged from totalSize), then any other book.
            openFolder(entry.folderInfo.folderName);
        } else if (entry.book != null && entry.book.shelfRecommend) {
            recManager.downloadBook(entry.book);
        } else if (entry.book != null && CartoonUtil.isCartoon(entry.book.totalSize)) {
            // The stored read position is split into two ints that are passed as the place to
            // reopen the cartoon at.
            int[] readPlace = CartoonUtil.parsePosition(entry.book.readPosition);
            CartoonUtil.openCartoon(String.valueOf(entry.book.bookId), readPlace[0], readPlace[1]);
        } else if (entry.book != null) {
            openBook(entry.book);
        }
    }

    /**
     * A book on the device opens in its reader, by its file's type; one that is not is fetched
     * (its chapter and command from the server, then the download) and opens when it is on the
     * shelf. A limited-free book shows its remaining free time; an ended one loses its record.
     */
    public void openBook(BookHolder book) {
        // A book of type 26 or 27 whose file is on the device goes straight to VoicePlayer. It
        // returns before the free-limit handling and the reader routing below.
        if ((book.bookType == 26 || book.bookType == 27) && FILE.isExist(book.bookPath)) {
            ChapterBean chapter = new ChapterBean();
            chapter.mBookId = book.bookId;
            chapter.mType = book.bookType;
            chapter.mBookName = book.bookName;
            VoicePlayer.play(chapter, book.bookPath);
            return;
        }
        String bid = String.valueOf(book.bookId);
        // Every other book touches its free-limit record: a book still limited shows its remaining
        // time, and any other book has its record removed. Either way, opening then continues.
        if (FreeLimitManager.getInstance().isFreeLimited(bid)) {
            FreeLimitManager.getInstance().showRemainingTime(bid);
        } else {
            FreeLimitManager.getInstance().removeFreeLimit(bid);
        }
        if (FILE.isExist(book.bookPath)) {
            LaunchRouter.openLocalFile(getActivity(), book.bookPath);
        } else {
            // The expected path is kept in APP.openBookPath before the chapter request, so the
            // book can be opened from that path once its download finishes.
            APP.openBookPath = book.bookPath;
            BookShelfActions.openBookChapter(book.bookId, book.bookType);
        }
    }

    /** The shelf's folders to choose from as categories; the choice is kept when it closes. */
    public AlertDialog showCategories() {
        final List<String> names = new ArrayList<>();
        // Each row of the folder query gives one name from its shelfItemClass column; the cursor
        // is closed after reading, and a null cursor gives an empty list.
        Cursor cursor = DBAdapter.getInstance().queryAllShelfFolder();
        while (cursor != null && cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndexOrThrow("shelfItemClass")));
        }
        if (cursor != null) {
            cursor.close();
        }
        boolean[] checked = new boolean[names.size()];
        for (int i = 0; i < checked.length; i++) {
            // Each box starts checked only when that folder's stored state equals STATE_CHECKED.
            checked[i] = BookShelfClassManager.getInstance().getClassState(names.get(i)) == BookShelfClassManager.STATE_CHECKED;
        }
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.bookshelf_categories)
                .setMultiChoiceItems(names.toArray(new String[0]), checked, new android.content.DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface d, int which, boolean isChecked) {
                        // Each tap stores the new state at once, so the choice already holds when
                        // the dialog closes.
                        BookShelfClassManager.getInstance().setClassState(names.get(which),
                                (int) (isChecked ? BookShelfClassManager.STATE_CHECKED : BookShelfClassManager.STATE_UNCHECKED));
                    }
                })
                .setPositiveButton(R.string.bookshelf_edit_done, null)
                .create();
        // Saving happens on dismiss rather than only on the done button, so closing by back or by
        // a tap outside also keeps the choice and reloads.
        dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface d) {
                saveCategories();
            }
        });
        dialog.show();
        return dialog;
    }

    /** Keeps the chosen categories in the settings and shows the shelf by them. */
    public void saveCategories() {
        // Each chosen category becomes one ReadPosition card, with its name as anchor and type
        // CLASS_TYPE_1, and the whole list is saved, replacing the stored one.
        List<ReadPosition> cards = new ArrayList<>();
        Set<String> chosen = BookShelfClassManager.getInstance().getSelectedKeys();
        for (String className : chosen == null ? new ArrayList<String>() : new ArrayList<>(chosen)) {
            ReadPosition card = new ReadPosition();
            card.anchor = className;
            card.type = BookShelfClassManager.CLASS_TYPE_1;
            cards.add(card);
        }
        BookShelfClassManager.getInstance().saveBookShelfClassList(cards);
        reload();
    }

    public boolean onShelfItemLongClick(View view, int position) {
        // An item that cannot be selected leaves the long press unhandled and does not start edit
        // mode.
        if (!shelfAdapter.isSelected(position)) {
            return false;
        }
        enterEditMode();
        shelfAdapter.setSelected(position, true);
        return true;
    }

    public boolean isEditMode() {
        return app.bookshelf.BookShelfManager.getInstance().getShelfMode() != ShelfMode.Normal;
    }

    public void enterEditMode() {
        if (!isEditMode()) {
            // The selection is cleared only when edit mode starts, so a long press while already
            // editing adds to the existing selection.
            app.bookshelf.BookShelfManager.getInstance().clearBooks();
            app.bookshelf.BookShelfManager.getInstance().setShelfMode(ShelfMode.Edit_Normal);
            editBar.setVisibility(View.VISIBLE);
            refreshGrids();
        }
    }

    public void exitEditMode() {
        // Always clears the selection; callers that act on the selection must read it before
        // calling this.
        app.bookshelf.BookShelfManager.getInstance().clearBooks();
        app.bookshelf.BookShelfManager.getInstance().setShelfMode(ShelfMode.Normal);
        editBar.setVisibility(View.GONE);
        refreshGrids();
    }

    private void refreshGrids() {
        shelfAdapter.notifyDataSetChanged();
        // The folder adapter stays null until the first folder is opened.
        if (folderAdapter != null) {
            folderAdapter.notifyDataSetChanged();
        }
    }

    public void openFolder(String folderName) {
        // A folder the manager does not know is ignored. Each opening builds a new adapter over
        // that folder's book list.
        CopyOnWriteArrayList<BookHolder> books = BookShelfManager.getInstance().getFolderBooks(folderName);
        if (books == null) {
            return;
        }
        openFolderName = folderName;
        folderTitle.setText(folderName);
        folderAdapter = new BookFolderListAdapter(getActivity(), books);
        folderGrid.setAdapter(folderAdapter);
        shelfGrid.setVisibility(View.GONE);
        folderPanel.setVisibility(View.VISIBLE);
    }

    public void closeFolder() {
        openFolderName = null;
        folderPanel.setVisibility(View.GONE);
        shelfGrid.setVisibility(View.VISIBLE);
    }

    /** The selected books go from the shelf (their files stay); edit mode ends. */
    public void deleteSelected() {
        // Deletes by each book's row id, and must run before exitEditMode, which clears the
        // selection being read. Only shelf records are deleted; the files stay.
        for (BookHolder book : app.bookshelf.BookShelfManager.getInstance().getBooks()) {
            DBAdapter.getInstance().deleteBook(book.id);
        }
        // After the local changes the shelf is synced, then edit mode ends and the shelf is
        // reloaded to show the result.
        ShelfSyncManager.getInstance().syncShelf();
        exitEditMode();
        reload();
    }

    /**
     * The selected books go into the folder, made when missing; a name that is no folder (the
     * shelf's own) moves them to the top level. Edit mode ends.
     */
    public void moveSelectedToFolder(String folderName) {
        // An empty name moves nothing and keeps edit mode on.
        if (TextUtils.isEmpty(folderName)) {
            return;
        }
        // Each selected book is moved by its row id; the selection is read here before
        // exitEditMode clears it.
        for (BookHolder book : app.bookshelf.BookShelfManager.getInstance().getBooks()) {
            DBAdapter.getInstance().moveBookToFolder(book.id, folderName);
        }
        ShelfSyncManager.getInstance().syncShelf();
        exitEditMode();
        reload();
    }

    /**
     * The folders to move the selection into ("no folder" first), and a box to name a new one.
     */
    public AlertDialog showMoveToFolder() {
        Context context = getActivity();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        final ViewGridMoveToFolder grid = new ViewGridMoveToFolder(context);
        // The folder cursor is handed to the adapter; the final true is passed through to
        // BookFolderCursorAdapter.
        final BookFolderCursorAdapter adapter = new BookFolderCursorAdapter(context, grid,
                DBAdapter.getInstance().queryAllShelfFolder(), true);
        grid.setAdapter(adapter);
        content.addView(grid);
        final EditText newFolder = new EditText(context);
        newFolder.setHint(R.string.bookshelf_new_folder_hint);
        content.addView(newFolder);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.bookshelf_move_to_folder)
                .setView(content)
                .setPositiveButton(R.string.bookshelf_new_folder, null)
                .setNegativeButton(R.string.btn_cancel, null)
                .create();
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the "no folder" cell, so folders are offset by one: a tap on
                // position 2 reads folder row 1. A null folder sends the books to
                // DBAdapter.CLASS_SHELF.
                FolderInfo folder = position == 0 ? null : adapter.cursorWrapper.getShelfItemAt(position - 1);
                dialog.dismiss();
                moveSelectedToFolder(folder == null ? DBAdapter.CLASS_SHELF : folder.folderName);
            }
        });
        dialog.setOnShowListener(new android.content.DialogInterface.OnShowListener() {
            @Override
            public void onShow(android.content.DialogInterface d) {
                // The button's handler is replaced once the dialog shows, so a name that fails
                // DBAdapter.isFolderTypeBookShelf leaves the dialog open instead of closing it.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = newFolder.getText().toString().trim();
                        if (DBAdapter.isFolderTypeBookShelf(name)) {
                            dialog.dismiss();
                            moveSelectedToFolder(name);
                        }
                    }
                });
            }
        });
        dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface d) {
                // Detaches the folder cursor from the adapter's wrapper when the dialog goes away,
                // whichever way it is closed.
                adapter.cursorWrapper.setCursor(null);
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Shows the shelf books whose name, pinyin initials or full pinyin contain the key, best
     * match first; an empty key shows the shelf again. The pinyin of books and folders stored
     * without it is filled in first, once.
     */
    public void search(String key) {
        // An empty key hides the results and shows either the open folder or the shelf, following
        // openFolderName.
        if (TextUtils.isEmpty(key)) {
            searchGrid.setVisibility(View.GONE);
            shelfGrid.setVisibility(openFolderName == null ? View.VISIBLE : View.GONE);
            folderPanel.setVisibility(openFolderName == null ? View.GONE : View.VISIBLE);
            return;
        }
        // Bit 16 marks the books and bit 1 the folders as backfilled with pinyin. Each fill step
        // runs only while its bit is clear.
        int pinyinState = SPHelperTemp.getInstance().getInt(BookSHUtil.KEY_PINYIN_INIT_STATE, 0);
        app.bookshelf.data.BookShelfManager search = app.bookshelf.data.BookShelfManager.getInstance();
        if ((pinyinState & 16) == 0) {
            search.fillMissingPinyin(true);
        }
        if ((pinyinState & 1) == 0) {
            search.fillMissingShelfPinyin();
        }
        // search loads the matches into the manager, and sortByMatch then returns them ordered
        // best match first.
        search.search(key);
        List<BookHolder> found = search.sortByMatch(key);
        // The results get a new adapter over a fresh copy of the sorted list; the shelf and folder
        // views are hidden while results show.
        searchAdapter = new BookFolderListAdapter(getActivity(), new CopyOnWriteArrayList<>(new ArrayList<>(found)));
        searchGrid.setAdapter(searchAdapter);
        searchGrid.setVisibility(View.VISIBLE);
        shelfGrid.setVisibility(View.GONE);
        folderPanel.setVisibility(View.GONE);
    }
}
