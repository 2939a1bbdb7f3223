/*
 * Base screen for browsing local files: it keeps a current directory path, starts background
 * loaders for it and fills a file list adapter from the messages they post to the activity's
 * handler. Every navigation route (back, toolbar navigation, the path tree, the scan-more menu)
 * ends in loadDirectory, which cancels the running directory loader, clears the list and starts a
 * new one. handleMessage is where loader output reaches the UI: it adds or removes items, updates
 * the path label and opens or closes the progress dialog. The sort type is stored under
 * "fileSortType" in SPHelper, written by sortFiles and read each time a loader starts. The
 * isChapterChanged flag marks an image search and changes how path updates and back navigation
 * behave.
 */
package com.torbedor.iReader.local.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.WindowMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import filelist.FileItemCallback;
import filelist.LocalMenuListener;
import filelist.PathChooseListener;
import filelist.FileListAdapter;

import fileloader.BookCoverHelper;
import fileloader.FileLoadTask;
import fileloader.ShelfFileLoader;
import fileloader.PathFileLoader;

import ui.letterindex.LetterIndexAdapter;

import storage.StoragePaths;

import localpopup.LocalMenuHelper;
import localpopup.PathTreeWindow;
import localpopup.PathTreeWindow.PathNode;

import viewfactory.FileLayoutFactory;

/**
 * Subclasses supply onLoadFinished and onLetterSelected, the latter receiving list positions from
 * the letter index and from setFileList.
 */
public abstract class ActivityLocalBase extends ActivityBase implements PathChooseListener, LocalMenuListener {

    /**
     * Starts as the intent's "openPath" extra. Message 807 updates it unless an image search is
     * active, and so does a path tree selection.
     */
    public String currentPath = "";
    /**
     * click grid view label to turn the list item in list view
     */
    public LetterIndexAdapter currentPageView;
    /**
     * Directory loader for currentPath. loadDirectory and clearThread cancel it before it is
     * replaced or when loading is abandoned.
     */
    public PathFileLoader rootView;
    /**
     * 文件目录适配器
     */
    public FileListAdapter pageView;
    /**
     * Loader task replaced by loadFilesTask and loadBookFiles and set to null by loadDirectory.
     * Message 806 reads its allList.
     */
    public FileLoadTask viewPager;

    public static final String orientationMode = "ireader_torbedor_bookShelf";

    /**
     * Extension filter passed to loadDirectory on reload, back navigation and path tree selection.
     */
    public String[] fileTypes;
    public FileItem selectedItem;

    /**
     * Map from directory path to a list position, read only in setFileList. A path with no entry
     * restores position 0.
     */
    public Map<String, Integer> nightShadowLayer;
    /**
     * Set false in onCreate and passed to the path tree window and the scan-more menu helper.
     */
    public boolean isImageMode;

    /**
     * Argument passed to setDialogParam before list updates and progress messages.
     */
    public static final int chapterIndex = 1;
    public static final int pageIndex = 2;
    public static final int VIEW_MODE_LIST = 1;

    /**
     * Set true by message 809 with arg1 == 1 (image search). While true, message 807 leaves the
     * path untouched and back reloads currentPath instead of going up; onBackPressedPath clears
     * it.
     */
    public boolean isChapterChanged;
    /**
     * Uptime of the last progress message from fileItemCallback, used to limit progress updates to
     * one per 300 ms.
     */
    public long isChapterChangedTime;

    public static final int cartoonReader = 2;

    /**
     * head layout
     */
    public LinearLayout headLayout;
    /**
     * current path
     */
    public TextView pathView;
    public TextView backView;

    /**
     * book file list
     */
    public LocalListView fileListView;


    /**
     * Letter index dialog. It is non-null only between creation in showLetterIndex and its
     * dismissal, which sets it back to null.
     */
    public ZYDialog listView;
    /**
     * Scan-more dialog, created lazily in showScanMoreDialog and set to null by its dismiss
     * listener so the next open builds a fresh one.
     */
    public ZYDialog isBookChanged;
    /**
     * Progress dialog shared by all loads. Dismissing it cancels both loaders through
     * clearThreadsStatic.
     */
    public ProgressDialogHelper isFirstLoad;

    public static final int PAGE_FAST_SIZE_UNUSED = 3;

    /**
     * These static accessors let anonymous listeners read, write and cancel the activity's dialog
     * and loaders through an explicit instance.
     */
    public static ZYDialog getBookDialog(ActivityLocalBase isBookChanged) {
        return isBookChanged.isBookChanged;
    }

    public static void clearThreadsStatic(ActivityLocalBase isBookChanged) {
        isBookChanged.clearThread();
    }

    public static ZYDialog setBookDialog(ActivityLocalBase isBookChanged, ZYDialog isBookChanged1) {
        isBookChanged.isBookChanged = isBookChanged1;
        return isBookChanged.isBookChanged;
    }

    /**
     * Cancels whichever loaders exist, so a dismissed progress dialog stops background work.
     */
    private void clearThread() {
        LOG.I("LOG", "------------clearThread----------------");
        if (viewPager != null) {
            viewPager.cancel();
        }
        if (rootView != null) {
            rootView.cancel();
        }
    }


    public abstract void onLoadFinished();

    /**
     * Create fast letter gridView, use to choose big letter.
     *
     * @param ada adapter of the letter labels
     * @return the inflated grid layout
     */
    private View createLetterGridView(LetterIndexAdapter ada) {
        // The layout is inflated with a null root, so the returned view has no parent until it
        // becomes dialog content.
        ViewGroup view = (ViewGroup) LayoutInflater.from(APP.getAppContext()).inflate(R.layout.file_grid_fast, null);
        int spacing = Util.dipToPixel(this, 5);

        GridView gv = (GridView) view.findViewById(R.id.gridview_label);
        gv.setVerticalSpacing(spacing);
        gv.setHorizontalSpacing(spacing);
        gv.setGravity(Gravity.CENTER);
        gv.setVerticalScrollBarEnabled(false);
        gv.setAdapter(ada);

        // Seven columns in landscape and four in portrait. Any other orientation keeps the
        // layout's own column count.
        if (APP.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            gv.setNumColumns(7);
        else if (APP.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            gv.setNumColumns(4);

        ZYDialog.setTagOnZYItemClick(gv);

        return view;
    }

    /**
     * Two gates: if the control cannot show a menu, window 900000000 is dismissed instead; if it
     * cannot open one, nothing happens. Otherwise a four-column sort menu is shown under the same
     * id.
     */
    private void showMenu() {
        if (!mControl.canShowMenu()) {
            mControl.dissmiss(900000000);
            return;
        }
        if (!mControl.canOpenMenu()) {
            return;
        }
        WindowMenu win = new WindowMenu(getApplicationContext());
        win.setCol(4);
        win.setMenus(IMenu.initLoaclMenu());
        win.setIWindowMenu(new IWindowMenu() {


            @Override
            public void onClickItem(MenuItem item, View view) {
                if (item == null) {
                    return;
                }
                // Menu ids 1, 2 and 3 are also the sort types. The list view is told the type
                // first, then sortFiles reorders and stores it.
                switch (item.mId) {
                    case 1:
                        fileListView.setSortType(1);
                        sortFiles(1);
                        break;
                    case 2:
                        fileListView.setSortType(2);
                        sortFiles(2);
                        break;
                    case 3:
                        fileListView.setSortType(3);
                        sortFiles(3);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onLongClickItem(MenuItem item, View view) {
            }
        });
        mControl.show(900000000, win);

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // The window control gets the key first, and the activity handles the key only if the
        // control does not consume it.
        return mControl.dispathKey(e) || super.dispatchKeyEvent(e);
    }

    @Override
    public void finish() {
        // Drops any queued message 3 so it is not handled after the activity finishes.
        getHandler().removeMessages(3);
        super.finish();
    }

    // handle message
    @Override
    public boolean handleMessage(Message msg) {
        // Handled codes return true. Any other code falls to the default branch and reaches
        // super.handleMessage.
        boolean ret = true;
        switch (msg.what) {
            // 803 adds an unselected item built from the path string in msg.obj. 804 removes the
            // entry equal to a new item built from that path, so removal depends on FileItem
            // equality.
            case 803:
                FileItem addfile = new FileItem(new File((String) msg.obj));
                addfile.mSelected = false;
                if (pageView != null) {
                    pageView.addItem(addfile);
                    pageView.notifyDataSetChanged();
                }
                break;
            case 804:
                FileItem delfile = new FileItem(new File((String) msg.obj));
                if (pageView != null) {
                    if (pageView.getItems() != null) {
                        pageView.getItems().remove(delfile);
                    }
                    pageView.notifyDataSetChanged();
                }
                break;
            case 813:
                break;
            case 807:
                // During an image search the path label and currentPath stay as they are.
                if (!isChapterChanged) {
                    currentPath = (String) msg.obj;
                    pathView.setText((CharSequence) msg.obj);
                    pathView.invalidate();
                }
                break;
            // Assumes viewPager and pageView are set: the loader's full list is appended and the
            // progress dialog closed.
            case 806:
                pageView.addItems(viewPager.allList);
                pageView.notifyDataSetChanged();
                isFirstLoad.dismissDialog();
                break;
            // arg1 == 1 enters image-search mode with the fixed image tip. Any other value shows
            // msg.obj as progress text.
            case 809:
                String str = (String) msg.obj;
                if (msg.arg1 == 1) {
                    isChapterChanged = true;
                    showSearchProgress(getResources().getString(R.string.tip_serch_image));
                } else {
                    showProgress(str);
                }
                break;
            // Items from fileItemCallback are added right away; the refresh is posted as a
            // runnable so it runs after this message.
            case 799:
                FileItem addObj = (FileItem) msg.obj;
                pageView.addItem(addObj);
                getHandler().post(refreshRunnable);
                break;
            case 810:
                pageView.notifyDataSetChanged();
                break;

            // arg1 is the item count, formatted into an HTML string. The image wording is used
            // when this is an ActivityLocalImage.
            case 798:
                if (this instanceof ActivityLocalImage) {
                    showSearchProgress(Html.fromHtml(String.format(APP.getString(R.string.file_search_curr_image), msg.arg1)));
                } else {
                    showSearchProgress(Html.fromHtml(String.format(APP.getString(R.string.file_search_curr), msg.arg1)));
                }
                break;
            // arg1 is the number of files added to the shelf. The toast reports it and the
            // progress dialog closes.
            case 805:
                int filesCount = msg.arg1;
                APP.showToast(Html
                        .fromHtml(String.format(
                                APP.getString(R.string.file_tip_add2shelf),
                                filesCount)));
                isFirstLoad.dismissDialog();
                break;
            default:
                ret = false;
                break;
        }
        return ret || super.handleMessage(msg);
    }

    /**
     * Called with a list position chosen from the letter index or restored after loading a directory.
     *
     * @param position
     */
    public abstract void onLetterSelected(int position);


    @Override
    public void openOptionsMenu() {
        super.openOptionsMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map starts empty, so setFileList restores position 0 until entries exist.
        nightShadowLayer = new HashMap<String, Integer>();
        Intent lIntent = getIntent();
        if (lIntent != null) {
            currentPath = lIntent.getStringExtra("openPath");
        }
        isImageMode = false;
        isFirstLoad = new ProgressDialogHelper(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A placeholder item lets the options menu open at all. onMenuOpened then shows the custom
        // WindowMenu and returns false instead of the system menu.
        menu.add("menu");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key finishes the screen. Going up one directory happens only through
        // the back label and toolbar navigation.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        finish();
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        showMenu();
        return false;
    }

    /**
     * get parent file from current file.
     * If the parent file does not exist or cannot be read, return null.
     *
     * @return parent path
     */
    public synchronized String getParentPath() {
        // For example, currentPath "/sdcard/Books" gives "/sdcard". A missing, unreadable or
        // absent parent (as for "/") gives null.
        String parent = null;
        File currFile = new File(currentPath);
        File parentFile = currFile.getParentFile();
        if (parentFile != null && parentFile.exists() && parentFile.canRead()) {
            parent = parentFile.getAbsolutePath();
        }
        return parent;
    }


    /**
     * Sorts the file list by the given sort type and stores it as the current sort type.
     *
     * @param sortType sort type
     */
    public synchronized void sortFiles(int sortType) {
        // Types 1 and 3 reset the adapter order, then sort by name or by type. Type 2 sorts by
        // time unless the stored type is already 2, in which case it returns without refreshing or
        // storing. Other values only refresh and store.
        if (pageView == null) return;
        switch (sortType) {
            case 1:
                pageView.resetOrder();
                ArrayList<FileItem> data2 = pageView.getItems();
                if (data2 != null) Collections.sort(data2, new FileItem.NameComparator());
                break;
            case 2:
                int sortType1 = SPHelper.getInstance().getInt("fileSortType", 2);
                if (sortType1 == 2) {
                    return;
                }
                ArrayList<FileItem> data1 = pageView.getItems();
                if (data1 != null) Collections.sort(data1, new FileItem.TimeComparator());
                break;
            case 3:
                pageView.resetOrder();
                ArrayList<FileItem> data3 = pageView.getItems();
                if (data3 != null) Collections.sort(data3, new FileItem.TypeComparator());
                break;
            default:
                break;
        }
        pageView.notifyDataSetChanged();
        SPHelper.getInstance().setInt("fileSortType", sortType);
    }

    public void onSortChanged(int sortType) {
    }

    public FileItemCallback fileItemCallback = new FileItemCallback() {
        @Override
        public void onItemAction(FileItem fileItem, int position) {
            // Updates the progress text only if more than 300 ms of uptime have passed since the
            // last update. For example, calls at 1000 and 1200 ms update it only for the first, and
            // a call at 1350 ms updates it again. Every item is added.
            long currentTime = SystemClock.uptimeMillis();
            // The progress message carries the item's position as its count.
            if (currentTime - isChapterChangedTime > 300) {
                setDialogParam(chapterIndex);
                Message msg = getHandler().obtainMessage();
                msg.arg1 = position;
                msg.what = 798;
                getHandler().sendMessage(msg);
                isChapterChangedTime = currentTime;
            }
            // Each item is handed to the UI thread as message 799, but only while an adapter
            // exists.
            if (pageView != null) {
                Message msg1 = getHandler().obtainMessage();
                msg1.what = 799;
                msg1.obj = fileItem;
                msg1.arg1 = position;
                getHandler().sendMessage(msg1);
            }
        }
    };

    /**
     * clear file list
     */
    public void clearPageItems() {
        // Clearing sets the adapter's items to null; handlers that read getItems check for null.
        if (pageView != null) pageView.setItems(null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void hideProgress() {
        // The loaders are cancelled here as well, because dismissal runs the listener set in
        // showProgress or showSearchProgress.
        isFirstLoad.dismissDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setFileList(ArrayList<FileItem> files) {
        // The new list is sorted by the adapter before display, then the position saved for
        // currentPath is restored, defaulting to 0.
        setDialogParam(chapterIndex);
        if (pageView != null) {
            pageView.setItems(files);
            pageView.sortItems();
            pageView.notifyDataSetChanged();
        }
        Integer mode = nightShadowLayer.get(currentPath);
        int type = mode == null ? 0 : mode.intValue();
        onLetterSelected(type);
    }

    /**
     * find views
     */
    public void findViews() {
        // Must run after the content view is set, since it looks up views by id and shows
        // currentPath at once.
        headLayout = (LinearLayout) findViewById(R.id.file_local_head_fast);
        pathView = (TextView) findViewById(R.id.local_path);
        pathView.setText(currentPath);
        backView = (TextView) findViewById(R.id.local_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressedPath();
            }
        });
        pathView.setOnClickListener(pathClickListener);
    }

    public View.OnClickListener pathClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Builds a tree of the current directory and its ancestors. The current directory gets
            // level 1 and each parent one less. It stops before "/" or right after adding the
            // storage root.
            final String storagePath = StoragePaths.getStoragePath();
            final PathTreeWindow treeWindow = new PathTreeWindow(FileLayoutFactory.create(getApplicationContext(), R.layout.file_local_path_tree), null, getApplication(), isImageMode);
            File currDir = new File(currentPath);
            boolean canOpen = currDir.exists();
            int level = 1;
            int selectedIndex = 0;
            // add the current directory and its parents up to the storage root
            while (canOpen) {
                String cpath = currDir.getAbsolutePath();
                // A trailing slash is added so the comparisons with "/" and the storage path
                // match. For example, "/storage/emulated/0" becomes "/storage/emulated/0/".
                if (!cpath.endsWith("/")) {
                    cpath += "/";
                }
                if (cpath.equals("/")) {
                    break;
                }
                final PathNode node = new PathNode();
                node.expanded = false;
                node.name = currDir.getName();
                node.level = level;
                node.path = cpath;
                treeWindow.addNode(node, true);
                currDir = currDir.getParentFile();
                canOpen = (currDir != null) && currDir.exists();
                level--;
                // Example: currentPath "/storage/emulated/0/Books" with storage path
                // "/storage/emulated/0/" adds Books at level 1, then the root at level 0, and
                // leaves selectedIndex at -1.
                if (cpath.equals(storagePath)) {
                    selectedIndex = level;
                    break;
                }
                selectedIndex = level;
            }
            treeWindow.setOnPathSelectListener(new PathTreeWindow.PathSelectListener() {
                @Override
                public void onNodeSelected(PathNode node) {
                    treeWindow.dismiss();
                    String newPath;
                    File newFile = new File(node.path);
                    // A chosen path that no longer exists falls back to the book directory, so
                    // loadDirectory gets a readable path.
                    if (!newFile.exists()) {
                        newPath = PATH.getBookDir();
                    } else {
                        newPath = node.path;
                    }
                    currentPath = newPath;
                    pathView.setText(newPath);
                    pathView.invalidate();
                    loadDirectory(newPath, fileTypes, false);
                }
            });
            treeWindow.refresh();
            treeWindow.setSelectedPosition(selectedIndex);
            treeWindow.showAsDropDown(headLayout);
        }
    };

    public Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            pageView.notifyDataSetChanged();
        }
    };

    public void showProgress(String text) {
        // Closing this dialog, by the user or by code, cancels both loaders.
        isFirstLoad.showDialog(text, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                clearThreadsStatic(ActivityLocalBase.this);
            }
        });
    }

    public void loadFilesTask() {
        // Pending message 802 is dropped before a new loader replaces viewPager. The loader works
        // on the adapter's current items with the stored sort type, defaulting to 2.
        getHandler().removeMessages(802);
        viewPager = null;
        viewPager = new ShelfFileLoader(pageView.getItems(), getHandler());
        int sortType = SPHelper.getInstance().getInt("fileSortType", 2);
        viewPager.start(sortType);
    }

    public void showSearchProgress(CharSequence txt) {
        isFirstLoad.showDialog(txt.toString(), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                clearThreadsStatic(ActivityLocalBase.this);
            }
        });
    }

    public void loadBookFiles() {
        // Same sequence as loadFilesTask but with the cover loader over the current items.
        getHandler().removeMessages(802);
        viewPager = null;
        viewPager = new BookCoverHelper(pageView.getItems(), getHandler());
        int sortType = SPHelper.getInstance().getInt("fileSortType", 2);
        viewPager.start(sortType);
    }

    public void reloadFiles() {
        // Reloads currentPath with the current extension filter.
        setDialogParam(chapterIndex);
        loadDirectory(currentPath, fileTypes, false);
    }

    /**
     * Reloads the current directory after an image search, else opens the parent directory or closes the page.
     */
    public void onBackPressedPath() {
        String parent = getParentPath();
        // The image-search check comes first, so back first restores the plain listing of the same
        // directory and only a later back goes up.
        if (isChapterChanged) {
            loadDirectory(currentPath, fileTypes, false);
            isChapterChanged = false;
            return;
        }
        // An empty or root parent, or none at all, finishes the screen instead of listing "/".
        if (parent != null && !parent.equals("") && !parent.equals("/")) {
            loadDirectory(parent, fileTypes, false);
            return;
        }
        finish();
    }

    /**
     * open current directory
     *
     * @param path
     * @param extensions
     * @param fromSdCard
     */
    public void loadDirectory(String path, String[] extensions, boolean fromSdCard) {
        // Pending 802 and 799 messages are dropped so items from an earlier load cannot land in
        // the list about to be cleared.
        getHandler().removeMessages(802);
        getHandler().removeMessages(799);
        if (rootView != null)
            rootView.cancel();
        File file = new File(path);
        // If storage or the directory cannot be read, only a toast is shown and the current list
        // and loaders (apart from the cancelled directory loader) stay as they are.
        if (StoragePaths.isStorageReadable() && file.exists() && file.canRead()) {
            clearPageItems();
            viewPager = null;
            rootView = null;
            rootView = new PathFileLoader(path, getHandler(), extensions, fromSdCard);
            // The callback streams each found item back as messages 798 and 799.
            rootView.setCallback(fileItemCallback);
            int sortType = SPHelper.getInstance().getInt("fileSortType", 2);
            rootView.start(sortType);
        } else {
            APP.showToast(R.string.file_no_can_read_dir);
        }
    }

    public void dismissDialogs() {
        isFirstLoad.dismissDialog();
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.file_title_manager);
        mToolbar.inflateMenu(R.menu.menu_local_image);
    }

    @Override
    public boolean onToolMenuItemClick(android.view.MenuItem item) {
        // Rapid repeated taps are consumed without action.
        if (Util.inQuickClick()) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.menu_local_image_scan_more_id:
                showScanMoreDialog();
                break;
            default:
                break;
        }
        return true;
    }

    private void showScanMoreDialog() {
        // The helper is attached to this activity so its path choices reach onPathsSelected.
        LocalMenuHelper helper = new LocalMenuHelper(getApplicationContext(), isImageMode);
        helper.attach(this);
        // The dialog is built only when none exists. Its dismiss listener resets the field, so
        // every open after a dismissal uses a new dialog.
        if (isBookChanged == null) {
            isBookChanged = ZYDialog.newDialog(this).setTheme(R.style.search_Dialog).
                    setWindowFormat(PixelFormat.TRANSLUCENT).
                    setAnimationId(R.style.pop_top_in_animation)
                    .setGravity(Gravity.TOP | Gravity.RIGHT).setTransparent(true)
                    .setDimAmount(0.5f)
                    .setWindowWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setContent(
                            helper.createView())
                    .setOffsetX(Util.dipToPixel2(this, 8))
                    .setOffsetY(getResources().getDimensionPixelSize(R.dimen.general_titlebar_height))
                    .setOnZYKeyCallbackListener(
                            new OnZYKeyListener() {

                                @Override
                                public boolean onKeyCallback(ZYDialog dialog, int key,
                                                             KeyEvent event) {
                                    // Releasing the menu key closes the open dialog. Other keys
                                    // are not consumed.
                                    if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
                                            && KeyEvent.ACTION_UP == event.getAction()) {
                                        getBookDialog(ActivityLocalBase.this).dismiss();
                                        return true;
                                    }
                                    return false;
                                }
                            }).create();
            isBookChanged.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setBookDialog(ActivityLocalBase.this, null);
                }
            });
        }
        isBookChanged.show();
    }

    @Override
    public void onNavigationClick(View v) {
        onBackPressedPath();
    }

    @Override
    public void onPathsSelected(String[] paths) {

        // The scan-more dialog closes first, even when the selection is empty.
        if (isBookChanged != null && isBookChanged.isShowing()) {
            isBookChanged.dismiss();
        }

        if (paths == null || paths.length == 0) {
            return;
        }

        // Loads from the storage root with the chosen strings as the extension filter and
        // fromSdCard set to true.
        loadDirectory(StoragePaths.getStoragePath(), paths, true);
    }

    @Override
    public void showLetterIndex() {
        // Only one letter index dialog exists at a time. Its adapter reads labels from the file
        // list adapter.
        if (listView != null && listView.isShowing()) {
            return;
        }
        if (listView == null) {
            currentPageView = new LetterIndexAdapter(APP.getAppContext());
            currentPageView.setFileAdapter(pageView);
            View gridView = createLetterGridView(currentPageView);
            listView = ZYDialog.newDialog(this).setBackgroundResource(R.color.transparent)
                    .
                            setGravity(Gravity.CENTER).setContent(gridView).
                            setOnZYItemClickListener(new OnZYItemClickListener() {

                                @Override
                                public void onItemClick(ZYDialog dialog,
                                                        AdapterView<?> parent, View view,
                                                        int position, long id) {
                                    // The tapped label is mapped to a list position through the
                                    // adapter before the dialog closes and the position is passed
                                    // on.
                                    String text = (String) currentPageView.getItem(position);
                                    int letterPos = currentPageView
                                            .indexOfLabel(text);
                                    listView.dismiss();
                                    onLetterSelected(letterPos);
                                }
                            })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Both references are cleared on dismissal so the next call builds a
                            // new adapter over the current list.
                            listView = null;
                            currentPageView = null;
                        }
                    })
                    .setCanceledOnTouchOutside(true)
                    .create();
            listView.show();
        }
    }

}
