/*
 * Builds a pop-up window for the book passed to showChapterList or showMarkList, with a chapter
 * directory tab and a bookmark tab. It also serves the menus that delete, clear, edit or export
 * bookmarks, highlights and ideas. The show methods create the window, pagers and adapters on
 * their first call and reuse them afterwards. Taps and long presses on list rows go to the chapter
 * callback, while the window's bottom actions reach downloadChapters, showExportDialog or a book
 * detail page through menuActionListener. Each deletion hands the affected notes' unique keys to
 * NoteCloudManager before removing rows from storage and adapters, then posts an app message. A
 * show method must run before any menu or download action, because those actions read the book
 * source, adapters and pagers it sets.
 */
package reader.chaplist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.window.IWindowControl;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowUIChapList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.cloud.BookInfoParser;
import app.cloud.NoteCloudManager;

import app.download.epub.ChapPackDownloadTask.Progress;
import app.download.epub.ChapPackDownloadTask.ProgressListener;
import app.download.epub.DownloadManager;
import app.download.epub.PackFeeRequester;

import app.feedback.IdeaDialog;
import app.feedback.IdeaStore;

import download.chapter.ChapterDownloader;

import app.download.helper.DownloadHelper;

import app.task.ChapTask;
import app.task.DownloadListener;

import idea.store.PercentIdeaStore;

import router.ActivityNavigator;

import epub.chapter.BookDeleter;
import epub.chapter.EpubChapterLoader;
import epub.chapter.OnlineEbk3Book;

import lit.reader.ChapterNode;

import app.util.NoteTemplateRenderer;
import common.StringUtil;

import reader.highlight.UiTypeProvider;
import reader.support.BookActionTracker;
import reader.support.ReadDisplayConfig;

/**
 * Chapter list window with a directory tab and a bookmark tab, plus the
 * bookmark / note menus and the note export.
 */

public final class ReadChapterPanel {
    // ── Dependencies ──────────────────────────────────────────────────────────
    private Activity        activity;
    /**
     * Book being shown; replaced by every showChapterList or showMarkList call and read by the
     * download, sync, export and delete paths.
     */
    private BookDeleter bookSource;
    /**
     * Set only by showChapterList, so getRenderConfig returns null until the directory has been
     * shown once.
     */
    private RenderConfig renderConfig;

    // ── Owned callbacks ───────────────────────────────────────────────────────
    private CartoonFloatMessages chapterCallback;
    /**
     * Attached to the window on every show call, so a listener set between calls takes effect on
     * the next show.
     */
    private ListenerWindowStatus windowStatusListener;

    // ── Flags ─────────────────────────────────────────────────────────────────
    private boolean restoreScroll = false;
    /**
     * Holds the helper of the most recently opened list menu (export, note or bookmark); each menu
     * replaces it, and onConfigurationChanged reaches only that latest one.
     */
    private ListDialogHelper listDialogHelper;
    /**
     * Menu dialog from showNoteMenu or showBookmarkMenu; deleteItem, showDeleteConfirm and
     * showEditRemarkDialog dismiss it first so only the follow-up remains open. The export menu is
     * not stored here.
     */
    private ZYDialog dialog;

    // ── Note export template ──────────────────────────────────────────────────
    private String htmlTemplate = "<div style=\"font-size:10pt;padding:0 1em;\"><div style=\"border-bottom:1px dotted #ebebeb; padding:0.6em 0\"><div style=\"color:#999; font-size:9pt; margin-left:-11px; margin-bottom:5px; position:relative\"><em style=\"color:#e8554d; font-style:normal; margin-right:3px; font-size:9pt\">\u25cf</em>$$chaptername$$<span class=\"time\" style=\"position:absolute; right:0; top:2px;font-size:9pt\">$$time$$</span></div><div><div style=\"display:table-cell; padding:5px 0; vertical-align:top\"><span style=\"width:3em; color:#999;\">\u539f\u6587\uff1a</span>$$source$$</div></div><div><div style=\"display:table-cell; padding:5px 0; vertical-align:top\"><span style=\"width:3em; color:#999;\">\u60f3\u6cd5\uff1a</span>$$note$$</div></div></div></div>";

    // ── Window + adapters ─────────────────────────────────────────────────────
    private WindowUIChapList chapterListWindow;
    /**
     * Directory page; its ListView with id list_id is looked up again by cacheProgressListener and
     * on later showChapterList calls.
     */
    private ViewGroup chapterPager;
    /**
     * Bookmark page, needed to refresh its empty placeholder after a single delete or a clear-all.
     */
    private ViewGroup markPager;
    /**
     * Adapter of the directory page: FlatChapterAdapter for type 3 books, ChapterAdapter for every
     * other type.
     */
    private ListAdapterBase currentAdapter;
    private MarkAdapter markAdapter;
    /**
     * Created only in showChapterList; reloadIdeas, refreshIdeaListIfNeeded and the delete paths
     * null-check it before use.
     */
    private IdeaDataSet ideaDataSet;
    /**
     * Optional note manager; its uses are null-checked, and the remark editor skips all syncing
     * when it is absent.
     */
    private IdeaStore noteManager;

    // ── Scroll state ──────────────────────────────────────────────────────────
    private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    // ── Download listeners ────────────────────────────────────────────────────
    private DownloadListener packFeeCallback;
    /**
     * Created lazily by getDownloadProgressListener and then reused, so every pack request shares
     * one instance.
     */
    private ProgressListener chapDownloadListener;

    // =========================================================================
    // Constructor
    // =========================================================================

    public ReadChapterPanel(Activity activity) {
        // Only stores the activity; the window, pagers and adapters are built by the first
        // showChapterList or showMarkList call.
        this.activity = activity;
    }

    // =========================================================================
    // Helpers used by the anonymous listeners
    // =========================================================================

    private static ListAdapterBase peekCurrentAdapter(ReadChapterPanel panel) {
        // Like the other static helpers in this group, reads the field when it is called rather
        // than when a listener is created. The anonymous listeners, made once, therefore see the
        // panel's current adapter, window, book and callback.
        return panel.currentAdapter;
    }

    private static WindowUIChapList peekChapterListWindow(ReadChapterPanel panel) {
        return panel.chapterListWindow;
    }

    private static CartoonFloatMessages peekChapterCallbackField(ReadChapterPanel panel) {
        return panel.chapterCallback;
    }

    private static int invokeFindChapterIndex(ReadChapterPanel panel, ChapterItem item, ArrayList list) {
        return panel.findChapterIndex(item, list);
    }

    private static int setScrollState(ReadChapterPanel panel, int state) {
        panel.scrollState = state;
        return state;
    }

    private static boolean isRestoreScroll(ReadChapterPanel panel) {
        return panel.restoreScroll;
    }

    private static boolean setRestoreScroll(ReadChapterPanel panel, boolean restore) {
        panel.restoreScroll = restore;
        return restore;
    }

    private static MarkAdapter peekMarkAdapter(ReadChapterPanel panel) {
        return panel.markAdapter;
    }

    private static String invokeBuildExportText(ReadChapterPanel panel) {
        return panel.buildExportText();
    }

    private static BookDeleter peekBookSource(ReadChapterPanel panel) {
        return panel.bookSource;
    }

    private static void invokePushBookmarks(ReadChapterPanel panel) {
        panel.pushBookmarks();
    }

    private static void invokeRefreshEmptyView(ReadChapterPanel panel, ListAdapterBase adapter, ViewGroup pager) {
        panel.refreshEmptyView(adapter, pager);
    }

    private static ViewGroup peekMarkPager(ReadChapterPanel panel) {
        return panel.markPager;
    }

    private static IdeaStore peekNoteManager(ReadChapterPanel panel) {
        return panel.noteManager;
    }

    private static void invokePushHighlights(ReadChapterPanel panel) {
        panel.pushHighlightsAndIdeas();
    }

    private static IdeaDataSet peekIdeaDataSet(ReadChapterPanel panel) {
        return panel.ideaDataSet;
    }

    private static void invokeShowEditRemarkDialog(ReadChapterPanel panel, Activity activity, Object target) {
        panel.showEditRemarkDialog(activity, target);
    }

    private static void invokeDeleteItem(ReadChapterPanel panel, Object target, int pos) {
        panel.deleteItem(target, pos);
    }

    private static void invokeShowDeleteConfirm(ReadChapterPanel panel, String titleText, Object target, String content) {
        panel.showDeleteConfirm(titleText, target, content);
    }

    private static void invokeDownloadChapters(ReadChapterPanel panel) {
        panel.downloadChapters();
    }

    private static void invokeShowExportDialog(ReadChapterPanel panel) {
        panel.showExportDialog();
    }

    private static ViewGroup peekChapterPager(ReadChapterPanel panel) {
        return panel.chapterPager;
    }

    // =========================================================================
    // Lifecycle
    // =========================================================================

    public void onConfigurationChanged(Configuration newConfig) {
        // Only the most recent list menu's alert dialog is dismissed on a configuration change;
        // other dialogs are left as they are.
        if (listDialogHelper != null) listDialogHelper.tryDimissAlertDialog();
    }

    // ── Idea list reload ──────────────────────────────────────────────────────

    public void reloadIdeas() {
        // Does nothing until showChapterList has created the idea data set.
        if (ideaDataSet != null) ideaDataSet.reload();
    }

    // ── Lazy download-progress listeners ─────────────────────────────────────

    public ProgressListener getDownloadProgressListener() {
        if (chapDownloadListener == null) {
            chapDownloadListener = new ProgressListener() {
                @Override
                public void onEventProgress(Progress pro, boolean isClose) {
                    if (chapterListWindow != null) {
                        // End and start indexes are forwarded unchanged, but the chapter index is
                        // lowered by one; a progress with chapterIndex 8 reaches the window as 7.
                        // Nothing happens while the window has not been built.
                        chapterListWindow.updateChapDownloadProgress(
                                isClose, pro.endIndex, pro.startIndex, pro.chapterIndex - 1);
                    }
                }
            };
        }
        return chapDownloadListener;
    }

    public DownloadListener getPackFeeCallback() {
        // Lazy, like the progress listener. Only a failed result is handled, by hiding the
        // progress dialog and showing the pack failure toast.
        if (packFeeCallback == null) {
            packFeeCallback = new DownloadListener() {
                @Override
                public void onResult(ChapTask chapTask, boolean result, Object finalUrl) {
                    if (!result) {
                        APP.hideProgressDialog();
                        APP.showToast(APP.getString(R.string.pack_accept_fail));
                    }
                }
            };
        }
        return packFeeCallback;
    }

    // =========================================================================
    // Dependency setters / getters
    // =========================================================================

    public void setChapterCallback(CartoonFloatMessages cb) {
        // The callback receives taps and long presses from both pages; taps still close the window
        // when it is null.
        chapterCallback = cb;
    }

    public CartoonFloatMessages getChapterCallback() {
        return chapterCallback;
    }

    public RenderConfig getRenderConfig() {
        return renderConfig;
    }

    /**
     * Null until a show method has run.
     */
    public WindowUIChapList getChapterListWindow() {
        return chapterListWindow;
    }

    public void setNoteManager(IdeaStore mgr) {
        noteManager = mgr;
    }

    public void setWindowStatusListener(ListenerWindowStatus l) {
        windowStatusListener = l;
    }

    public void refreshIdeaListIfNeeded() {
        // Refreshes only when ideas exist and the visible list is idle, so a refresh does not run
        // mid-scroll; scrollState is written by the scroll listeners of both pages.
        if (ideaDataSet != null
                && ideaDataSet.getIdeaList() != null
                && ideaDataSet.getIdeaList().size() > 0
                && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            ideaDataSet.refresh();
        }
    }

    // =========================================================================
    // Chapter lookup
    // =========================================================================

    private int findChapterIndex(ChapterItem target, ArrayList list) {
        // Returns 0, the first row, for a null target or list and also when nothing matches, so a
        // missing selection scrolls to the top.
        if (target == null || list == null) {
            return 0;
        }
        // For tree nodes, holds the index of the most recent group row seen; this, not the
        // matching row, is what gets returned.
        int level = 0;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            // Plain chapter items match on id and return their own index.
            if (!(target instanceof ChapterNode)) {
                if (((ChapterItem) list.get(i)).getId() == target.getId()) {
                    return i;
                }
            } else {
                ChapterNode aim = (ChapterNode) target;
                ChapterNode temp = (ChapterNode) list.get(i);
                if (temp.isGroup()) {
                    // Example: rows [group0, a, b, group3, c]; searching for c's key sets level to
                    // 3 at row 3 and returns 3 at row 4, so the selection lands on c's group. A
                    // group matching itself returns its own index, and a match before any group
                    // returns 0.
                    level = i;
                }
                if (temp.getKey() != null && temp.getKey().equals(aim.getKey())) {
                    return level;
                }
            }
        }
        return 0;
    }

    /**
     * Keeps non-null items whose mLevel is 0, in their original order; showMarkList uses this so
     * its directory lists only top-level chapters.
     */
    private ArrayList<ChapterItem> filterTopLevelChapters(ArrayList<ChapterItem> list) {
        ArrayList<ChapterItem> result = new ArrayList<ChapterItem>();
        for (ChapterItem item : list) {
            if (item != null && item.mLevel == 0) {
                result.add(item);
            }
        }
        return result;
    }

    // =========================================================================
    // List setup — directory
    // =========================================================================

    private void setupChapterList(BookDeleter bookSource, ChapterItem selectChapterItem, ArrayList chapList, ViewGroup pager) {
        ArrayList adapterList = chapList;
        // For type 10 the adapter receives a separate ArrayList holding the same items, and a null
        // chapList becomes an empty list rather than null.
        if (bookSource.getBookItem().mType == 10) {
            ArrayList<ChapterItem> add = new ArrayList<ChapterItem>();
            if (chapList != null) {
                add.addAll(chapList);
            }
            adapterList = add;
        }

        // Type 3 uses the flat adapter, whose rows are ChapterNode objects; every other type uses
        // ChapterAdapter with a color argument chosen below.
        if (bookSource.getBookItem().mType == 3) {
            currentAdapter = new FlatChapterAdapter(adapterList, selectChapterItem);
        } else {
            boolean isSerial = bookSource.getBookItem().mType == 3
                    || bookSource.getBookItem().mType == 4
                    || bookSource.getBookItem().mType == 12;
            // Types 4 and 12 pass 0 as the color argument; the remaining types take the secondary
            // text color from ReadDisplayConfig.
            int chapterType = isSerial ? 0 : ReadDisplayConfig.getSecondaryTextColor();
            currentAdapter = new ChapterAdapter(adapterList, selectChapterItem, chapterType, this.bookSource);
        }
        // Copied into final locals so the posted selection runnable can capture them.
        final ArrayList finalChapList = chapList;
        final ChapterItem finalItem  =   selectChapterItem;
        final ListView listView = (ListView) pager.findViewById(R.id.list_id);
        listView.setAdapter(currentAdapter);
        currentAdapter.notifyDataSetChanged();
        pager.setTag(currentAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With the flat adapter, tapping a group row keeps the window open; leaf rows and
                // every ChapterAdapter row close it. The callback is told of the tap in both
                // cases.
                if (peekCurrentAdapter(ReadChapterPanel.this) instanceof FlatChapterAdapter) {
                    ChapterNode node = (ChapterNode) peekCurrentAdapter(ReadChapterPanel.this).getItem(position);
                    if (!node.isGroup()) {
                        peekChapterListWindow(ReadChapterPanel.this).close();
                    }
                } else {
                    peekChapterListWindow(ReadChapterPanel.this).close();
                }
                // The item is forwarded after the window is closed; with no callback set, the tap
                // only closes the window.
                if (peekChapterCallbackField(ReadChapterPanel.this) != null) {
                    peekChapterCallbackField(ReadChapterPanel.this).onItemClick(peekCurrentAdapter(ReadChapterPanel.this).getItem(position), peekCurrentAdapter(ReadChapterPanel.this), position);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (peekChapterCallbackField(ReadChapterPanel.this) != null) {
                    peekChapterCallbackField(ReadChapterPanel.this).onItemLongClick(peekCurrentAdapter(ReadChapterPanel.this).getItem(position), peekCurrentAdapter(ReadChapterPanel.this), position);
                }
                // Returning true consumes the long press, so Android does not also deliver it as a
                // click.
                return true;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only the state is recorded, for refreshIdeaListIfNeeded; per-frame scroll events
                // are ignored on the directory page.
                setScrollState(ReadChapterPanel.this, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });


        // Posted to the list's message queue, so the selection is applied after the new adapter
        // has been handled, not in the middle of setup.
        listView.post(new Runnable() {
                          @Override
                          public void run() {
                              listView.setSelection(invokeFindChapterIndex(ReadChapterPanel.this, finalItem, finalChapList));
                          }
                      }
        );
        // Needs chapterListWindow to be set already, because refreshEmptyView notifies it; both
        // show methods create the window before calling this.
        refreshEmptyView(currentAdapter, pager);
    }

    /**
     * Shows the empty placeholder (list_scrooll) instead of the list when the adapter has no rows,
     * and the list otherwise, then tells the window its data changed.
     */
    private void refreshEmptyView(ListAdapterBase adapter, ViewGroup pager) {
        ImageView viewById = (ImageView) pager.findViewById(R.id.list_null_show_img_id);
        TextView textViewById = (TextView) pager.findViewById(R.id.list_null_show_content_id);
        if (adapter.getCount() == 0) {
            pager.findViewById(R.id.list_id).setVisibility(View.GONE);
            pager.findViewById(R.id.list_scrooll).setVisibility(View.VISIBLE);
            // Only the bookmark adapter and ChapterAdapter get a specific icon and text; other
            // adapters keep the placeholder as laid out. In night mode the icon is tinted with the
            // night shadow color.
            if (adapter instanceof MarkAdapter) {
                viewById.setImageResource(R.drawable.bookmarks_empty_icon);
                if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                    viewById.setColorFilter(Util.getNightShadowColor());
                }
                textViewById.setText(R.string.tip_book_no_mark);
            } else if (adapter instanceof ChapterAdapter) {
                viewById.setImageResource(R.drawable.book_directory_empty_icon);
                if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                    viewById.setColorFilter(Util.getNightShadowColor());
                }
                textViewById.setText(R.string.tip_book_no_chap);
            }
        } else {
            pager.findViewById(R.id.list_id).setVisibility(View.VISIBLE);
            pager.findViewById(R.id.list_scrooll).setVisibility(View.GONE);
        }
        // Runs after every setup, delete and clear, so the window learns of count changes on
        // either page.
        chapterListWindow.notifyDataSetChanged();
    }

    // =========================================================================
    // List setup — bookmarks
    // =========================================================================

    private void setupMarkList(BookDeleter bookSource, ArrayList markList, ViewGroup pager) {
        // Types 3, 4 and 12 take the fixed secondary text color resource; all other types use the
        // display config's secondary text color.
        int nightBgColor = (bookSource.getBookItem().mType != 3 && bookSource.getBookItem().mType != 4 && bookSource.getBookItem().mType != 12) ? ReadDisplayConfig.getSecondaryTextColor():APP.getResources().getColor(R.color.color_common_text_secondary);
        markAdapter = new MarkAdapter(markList, nightBgColor);
        final ListView listView = (ListView) pager.findViewById(R.id.list_id);
        listView.setAdapter(markAdapter);
        markAdapter.notifyDataSetChanged();
        pager.setTag(markAdapter);
        // Saving is off until the posted restore below has run. Otherwise, the scroll callbacks
        // fired while the list first lays out at the top would overwrite the saved position before
        // it is applied.
        restoreScroll = false;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any bookmark tap closes the window before the callback receives the mark.
                peekChapterListWindow(ReadChapterPanel.this).close();
                if (peekChapterCallbackField(ReadChapterPanel.this) != null) {
                    peekChapterCallbackField(ReadChapterPanel.this).onItemClick(peekMarkAdapter(ReadChapterPanel.this).getItem(position), peekMarkAdapter(ReadChapterPanel.this), position);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (peekChapterCallbackField(ReadChapterPanel.this) != null) {
                    peekChapterCallbackField(ReadChapterPanel.this).onItemLongClick(peekMarkAdapter(ReadChapterPanel.this).getItem(position), peekMarkAdapter(ReadChapterPanel.this), position);
                }
                return true;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Nothing is saved before the list has child views, because the offset comes from
                // the first child.
                if (view == null || view.getChildCount() == 0) return;
                if (isRestoreScroll(ReadChapterPanel.this)) {
                    // Index and pixel offset live in static fields of WindowUIChapList, so they
                    // outlast this panel and window and are reapplied the next time a bookmark
                    // page is set up.
                    WindowUIChapList.gMarkLastIndex  = firstVisibleItem;
                    WindowUIChapList.gMarkLastOffset = view.getChildAt(0).getTop();
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                setScrollState(ReadChapterPanel.this, scrollState);
            }
        });
        // Runs on the application handler after setup, restores the saved index and offset, then
        // turns saving on.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                listView.setSelectionFromTop(WindowUIChapList.gMarkLastIndex, WindowUIChapList.gMarkLastOffset);
                setRestoreScroll(ReadChapterPanel.this, true);
            }
        });

        refreshEmptyView(markAdapter, pager);
    }

    // =========================================================================
    // Chapter download
    // =========================================================================

    private void downloadChapters() {
        BookItem bookItem = bookSource.getBookItem();
        int bookId = bookItem.mBookID;
        // The action is tracked before any check, so it is recorded even when a download is
        // already running.
        BookActionTracker.track(String.valueOf(bookId));
        boolean downloading;
        // Type 24 books count as downloading under either the chapter key or the pack key in
        // DownloadManager; other types are checked by file in ChapterDownloader.
        if (bookItem.mType == 24) {
            downloading = DownloadManager.getInstance().isDownloading(DownloadHelper.getChapterKey("" + bookId));
            if (!downloading) {
                downloading = DownloadManager.getInstance().isDownloading(DownloadHelper.getPackKey("" + bookId));
            }
        } else {
            downloading = ChapterDownloader.getInstance().isDownloading(bookItem.mFile);
        }
        // A running download only shows a toast; no second request is started.
        if (downloading) {
            APP.showToast(R.string.chap_download_ing);
            return;
        }
        // Only these two loaders can report which chapters still need downloading. Type 24 expects
        // an EpubChapterLoader and other types expect an OnlineEbk3Book, matching the casts in the
        // loop below.
        if (!(bookSource instanceof EpubChapterLoader) && !(bookSource instanceof OnlineEbk3Book)) {
            return;
        }
        // Find the first chapter from the current one that still has to be downloaded
        int index;
        // Walks from the current chapter past chapters that are already available and stops at the
        // first one still needing data, or at the chapter count.
        for (index = bookSource.getCurChapterIndex(); index < bookSource.getChapterCount()
                && (bookItem.mType == 24
                        ? !((EpubChapterLoader) bookSource).isChapterMissing(index)
                        : !((OnlineEbk3Book) bookSource).needsCache(index)); index++) {
        }
        // The start index sent on is one past the stop position: with current chapter 5, chapters
        // 5 and 6 present and 7 missing, the loop stops at 7 and the request starts at 8.
        index++;
        if (bookItem.mType == 24) {
            // Redraws the directory before the pack request; failures come back through
            // getPackFeeCallback and progress through getDownloadProgressListener.
            currentAdapter.notifyDataSetChanged();
            ChapPackFeeInfo info = new ChapPackFeeInfo();
            info.bookId = bookId;
            info.bookName = bookItem.mName;
            info.startIndex = index;
            String url = URL.appendURLParam(URL.URL_EBK3_KEY_DOWNLOAD + bookId);
            PackFeeRequester.getInstance().requestPack(1, url, info, getPackFeeCallback(), getDownloadProgressListener());
        } else {
            // Other types download from the computed index up to the chapter count.
            ChapterDownloader.getInstance().startDownload(bookId, index, bookItem.mFile, bookSource.getChapterCount());
        }
    }

    // =========================================================================
    // Cloud sync
    // =========================================================================

    private void pushBookmarks() {
        // Hands NoteCloudManager, as kind 1, the unique key of every stored bookmark of this book,
        // built from each mark's position. It runs before a clear-all deletes the rows, because
        // the keys are read from them. Types 3 and 4, and books with no unique name, are skipped.
        if (bookSource.getBookItem().mType == 3
                || bookSource.getBookItem().mType == 4
        ) return;
        String bookUniqueName = BookInfoParser.getBookUniqueName(bookSource.getBookItem());
        if (StringUtil.isEmpty(bookUniqueName)) return;
        ArrayList<String> uniqueList = new ArrayList<String>();
        ArrayList<BookMark> bookMarks = DBAdapter.getInstance().queryBookMarksA(bookSource.getBookItem().mID);
        // A null query result is treated as no bookmarks.
        int size = bookMarks == null ? 0 : bookMarks.size();
        for (int i = 0; i < size; i++) {
            uniqueList.add(BookInfoParser.getMarkUnique(bookUniqueName, (bookMarks.get(i)).mPositon));
        }
        NoteCloudManager.getInstance().cacheBookNotes(bookUniqueName, 1, uniqueList);
    }

    private void pushHighlightsAndIdeas() {
        // Same pattern as pushBookmarks, but as kind 2. It covers highlight keys built from start
        // and end positions, plus percent ideas, which carry their own unique key.
        if (bookSource.getBookItem().mType == 3
                || bookSource.getBookItem().mType == 4
        ) return;
        String bookUniqueName = BookInfoParser.getBookUniqueName(bookSource.getBookItem());
        if (StringUtil.isEmpty(bookUniqueName)) return;
        ArrayList<String> uniqueList = new ArrayList<String>();
        ArrayList<BookHighLight> highLights = DBAdapter.getInstance().queryHighLightsList(bookSource.getBookItem().mID);
        int hlSize = highLights == null ? 0 : highLights.size();
        for (int i = 0; i < hlSize; i++) {
            BookHighLight hl = (BookHighLight) highLights.get(i);
            uniqueList.add(BookInfoParser.getHighlightUnique(bookUniqueName, hl.positionS, hl.positionE));
        }
        ArrayList<PercentIdeaBean> ideas = PercentIdeaStore.getInstance().queryIdeas(bookSource.getBookItem().mID);
        int piSize = ideas == null ? 0 : ideas.size();
        for (int i = 0; i < piSize; i++) {
            uniqueList.add(ideas.get(i).unique);
        }
        NoteCloudManager.getInstance().cacheBookNotes(bookUniqueName, 2, uniqueList);
    }

    /**
     * Single-bookmark variant used by deleteItem; it passes a one-element list to addNotesToCache
     * rather than calling cacheBookNotes.
     */
    private void pushSingleBookmark(BookMark bookMark) {
        if (bookSource.getBookItem().mType == 3
                || bookSource.getBookItem().mType == 4
                ) return;
        String bookUniqueName = BookInfoParser.getBookUniqueName(bookSource.getBookItem());
        if (StringUtil.isEmpty(bookUniqueName)) return;
        String unique = BookInfoParser.getMarkUnique(bookUniqueName, bookMark.mPositon);
        ArrayList<String> uniqueList = new ArrayList<String>();
        uniqueList.add(unique);
        NoteCloudManager.getInstance().addNotesToCache(1, bookUniqueName, uniqueList);
    }

    private void pushSingleNote(LocalIdeaBean idea) {
        if (bookSource.getBookItem().mType == 3
                || bookSource.getBookItem().mType == 4
        ) return;
        String bookUniqueName = BookInfoParser.getBookUniqueName(bookSource.getBookItem());
        if (StringUtil.isEmpty(bookUniqueName)) return;
        // Percent ideas already own a unique key; other ideas get one derived from their start and
        // end positions, matching pushHighlightsAndIdeas.
        String unique = idea.isPercent()
                ? idea.unique
                : BookInfoParser.getHighlightUnique(bookUniqueName, idea.positionS, idea.positionE);
        ArrayList<String> uniqueList = new ArrayList<String>();
        uniqueList.add(unique);
        NoteCloudManager.getInstance().addNotesToCache(2, bookUniqueName, uniqueList);
    }

    // =========================================================================
    // Export / share
    // =========================================================================

    private void showExportDialog() {
        // No dialog is built for a missing or finishing activity.
        if (activity == null || activity.isFinishing()) return;
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("bid", String.valueOf(bookSource.getBookItem().mBookID));
        map.put("name", bookSource.getBookItem().mName);
        // The export attempt is logged with book id and name even when there turns out to be
        // nothing to export.
        BEvent.event("bkmu090101", map);
        // Only a known empty list stops here. When the data set or its list is null the dialog
        // still opens, and the later export steps produce no output.
        if (ideaDataSet != null
                && ideaDataSet.getIdeaList() != null
                && ideaDataSet.getIdeaList().size() <= 0) {
            APP.showToast(R.string.export_note_null);
            return;
        }
        // The switch below compares the clicked row's id with these keys: 5 leads to exportToFile
        // and 6 to shareText.
        Map<Integer, String> info = new ArrayMap<Integer, String>();
        info.put(5, APP.getString(R.string.cloud_my_notebook_daochu_local));
        info.put(6, APP.getString(R.string.cloud_my_notebook_daochu_other));
        listDialogHelper = new ListDialogHelper(activity, info);
        OnZYItemClickListener listener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id) {
                listDialogHelper.updateView(position);
                switch ((int) id) {
                    case 5:
                        exportToFile(invokeBuildExportText(ReadChapterPanel.this));

                        break;

                    case 6:
                        // The subject is the book name, a dash and the read_bz string; the body is
                        // rebuilt from the current ideas at click time.
                        shareText(peekBookSource(ReadChapterPanel.this).getBookItem().mName + "-" + APP.getString(R.string.read_bz),invokeBuildExportText(ReadChapterPanel.this));
                        break;
                }
            }
        };
        // Built on APP's current activity rather than the stored one.
        listDialogHelper.buildDialogSys(APP.getCurrActivity(), listener).show();
    }

    private void showDeleteConfirm(final String titleText, final Object target, String content) {
        // Closes the menu that led here, so only the confirmation stays on screen.
        if (dialog != null) dialog.dismiss();
        APP.showDialog_custom(titleText, content, R.array.alert_btn_d,
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int eventCode, Object msg) {
                        // Only event code 11 changes data; any other code leaves everything
                        // untouched.
                        if (eventCode == 11) {
                            if (target instanceof BookMark) {
                                BookMark bm = (BookMark) target;
                                // Keys are pushed before the database delete because pushBookmarks
                                // reads them from the rows about to be removed.
                                invokePushBookmarks(ReadChapterPanel.this);
                                DBAdapter.getInstance().deleteBookMarkByBookId(bm.mBookID);
                                peekMarkAdapter(ReadChapterPanel.this).clearMarks();
                                peekMarkAdapter(ReadChapterPanel.this).notifyDataSetChanged();
                                invokeRefreshEmptyView(ReadChapterPanel.this, peekMarkAdapter(ReadChapterPanel.this), peekMarkPager(ReadChapterPanel.this));
                                HashMap map = new HashMap();
                                map.put("set", "3");
                                BEvent.event("uc0102", map);
                                // Message 309 follows a bookmark change; message 300 below is sent
                                // for both kinds.
                                APP.sendEmptyMessage(309);
                            } else if (target instanceof LocalIdeaBean) {
                                // For ideas, the book id comes from the tapped idea. The note
                                // manager's cache for the book key is cleared, keys are pushed,
                                // then percent ideas and highlight rows are deleted by that id,
                                // and the book source's highlights and the idea list are emptied.
                                long bookId = ((LocalIdeaBean) target).bookId;
                                if (peekNoteManager(ReadChapterPanel.this) != null) {
                                    peekNoteManager(ReadChapterPanel.this).clearBookNotes(peekBookSource(ReadChapterPanel.this).getBookKey());
                                }
                                invokePushHighlights(ReadChapterPanel.this);
                                PercentIdeaStore.getInstance().deleteIdeas(bookId);
                                DBAdapter.getInstance().deleteHighLightByBookId(bookId);
                                peekBookSource(ReadChapterPanel.this).clearHighlights();
                                if (peekIdeaDataSet(ReadChapterPanel.this) != null) {
                                    peekIdeaDataSet(ReadChapterPanel.this).clear();
                                }
                            }
                            APP.sendEmptyMessage(300);
                        }
                    }
                }, false, null);
    }

    /**
     * Deletes one bookmark or idea: its key goes to the cloud cache first, then it is removed from
     * storage and from the list. pos is only used for ideas.
     */
    private void deleteItem(Object target,int pos) {
        if (((dialog != null))) dialog.dismiss();
        if (target instanceof BookMark) {
            BookMark bm = (BookMark) target;
            pushSingleBookmark(bm);
            DBAdapter.getInstance().deleteBookMark(bm.mID);
            markAdapter.removeMark(target);
            markAdapter.notifyDataSetChanged();
            // Switches to the empty placeholder when this was the last bookmark.
            refreshEmptyView(markAdapter, markPager);
            APP.sendEmptyMessage(309);
        } else if (target instanceof LocalIdeaBean) {
            LocalIdeaBean idea = (LocalIdeaBean) target;
            pushSingleNote(idea);

            // The idea is removed through the book source; the data set then drops the row at pos.
            bookSource.deleteIdea(idea);
            if (ideaDataSet != null) {
                ideaDataSet.removeItem(target,pos);
            }
        }
        // Sent after either kind of deletion, and also when target is neither type.
        APP.sendEmptyMessage(300);

    }

    /**
     * Walks the idea list from last to first and skips non-percent entries with no start position.
     * Each kept entry adds a date line (its style field formatted as yyyy-MM-dd), a summary line
     * and a remark line, each ending in CRLF, plus a blank line. An exception, such as from a null
     * data set, ends the walk and returns the text built so far.
     */
    private String buildExportText() {
        StringBuilder builder = new StringBuilder();
        try {
            List<UiTypeProvider> datas = ideaDataSet.getIdeaList();
            int dataLen = ideaDataSet.getIdeaList().size();
            for (int i = dataLen - 1; i >= 0; i--) {
                LocalIdeaBean item = (LocalIdeaBean) datas.get(i);
                if (StringUtil.isEmpty(item.positionS) && !item.isPercent()) {
                    continue;
                }
                String day = (String) DateFormat.format("yyyy-MM-dd", item.style);
                builder.append(day);
                builder.append("\r\n");
                builder.append("原文：");
                builder.append(item.summary);
                builder.append("\r\n");
                builder.append("想法：");
                // A missing remark becomes an empty line.
                String remark = StringUtil.isEmpty(item.remark) ? "" : ZyEditorHelper.fromHtmlOnlyHandleEmot(item.remark);
                builder.append(remark);
                builder.append("\r\n");
                builder.append("\r\n");
            }
        } catch (Exception e) {
        }
        return builder.toString();
    }

    /**
     * Builds an HTML document. Each highlight with a start position fills the inline template's
     * chaptername, time, source and note placeholders, walking from last to first as in the text
     * export. The joined items then fill the raw page template's bookname, author and content.
     * Returns null for a missing or finishing activity, a missing raw resource, or any failure
     * while reading or rendering.
     */
    private String buildYoudaoNoteHtml() {
        if (activity == null || activity.isFinishing()) return null;
        HashMap<String, String> params;
        // Placeholder names delimited by $$ are collected once and reused for every item.
        Set<String> matchKey = NoteTemplateRenderer.findKeys(htmlTemplate, "$$");
        List<UiTypeProvider> datas = ideaDataSet.getIdeaList();
        int dataLen = ideaDataSet.getIdeaList().size();
        params = new HashMap<String, String>();
        StringBuilder builder = new StringBuilder();
        for (int i = dataLen - 1; i >= 0; i--) {
            params.clear();
            // Entries are cast to BookHighLight here, whereas the text export casts them to
            // LocalIdeaBean.
            BookHighLight item = (BookHighLight) datas.get(i);
            if (StringUtil.isEmpty(item.positionS)) {
                continue;
            }
            String chapterName = bookSource.getChapterName(item.positionS);
            params.put("chaptername", chapterName);
            String day = (String) DateFormat.format("yyyy-MM-dd", item.style);
            params.put("time", day);
            params.put("source", item.summary);
            params.put("note", item.remark);
            String html = NoteTemplateRenderer.renderItem(htmlTemplate, params, matchKey);
            builder.append(html);
        }
        String ideaHtml = builder.toString();
        Resources res = this.activity.getResources();
        InputStream is = res.openRawResource(R.raw.youdaonote_templete);
        if (is == null) {
            return null;
        }
        try {
            String defautHtml = Util.readString(is);
            if (!TextUtils.isEmpty(defautHtml)) {
                params.clear();
                params.put("bookname", Util.getClearBookName(bookSource.getBookItem().mName));
                params.put("author", bookSource.getBookItem().mAuthor);
                params.put("content", ideaHtml);
            }
            return NoteTemplateRenderer.render(defautHtml, params);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Writes the text to a .txt file in the notebook directory, creating the directory if needed;
     * the file name is the book file's name without extension, a dash and the read_bz string.
     * Directory and name are joined without an inserted separator. Nothing is written when the
     * idea list or txt is empty; errors are logged and the stream is closed in finally.
     */
    private void exportToFile(String txt) {
        FileOutputStream outputStream = null;
        try {
            if (ideaDataSet.getIdeaList().size() == 0) {
                return;
            }
            if (!StringUtil.isEmpty(txt)) {
                String parent = PATH.getNoteBook();
                if (!FILE.isDirExist(parent)) {
                    FILE.createDir(parent);
                }
                String name = FILE.getNameNoPostfix(bookSource.getBookItem().mFile) + "-" + APP.getString(R.string.read_bz);
                File file = new File(parent + name + ".txt");
                file.createNewFile();
                outputStream = new FileOutputStream(file);
                // FileOutputStream truncates an existing file, so exporting the same book again
                // replaces the earlier file.
                outputStream.write(txt.getBytes("UTF-8"));
                // The confirmation shows a fixed relative path plus the name without extension,
                // not the full path written above.
                String displayPath = "lianyue/NoteBook/" + name;
                String tip = String.format(APP.getString(R.string.cloud_my_notebook_Export_SUC), new Object[]{displayPath});
                APP.showDialog_OK(APP.getString(R.string.cloud_my_notebook_edit_daochu), tip, null, null);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            FILE.close(outputStream);
        }
    }

    /**
     * Sends text through the system chooser: an empty text does nothing, and a null title omits
     * the subject. Any Throwable from starting the chooser is logged instead of propagated.
     */
    private void shareText(String title, String txt) {
        if (StringUtil.isEmpty(txt)) return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, txt);
        if (title != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        try {
            Intent chooser = Intent.createChooser(intent, APP.getString(R.string.choose_title));
            APP.getCurrActivity().startActivity(chooser);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Opens the idea editor for a LocalIdeaBean. On submit, it stores the remark, refreshes the
     * list and syncs with the note manager according to how the visibility changed.
     */
    private void showEditRemarkDialog(Activity activity, final Object target) {
        if (dialog != null) dialog.dismiss();
        final LocalIdeaBean idea = (LocalIdeaBean) target;
        if (idea == null) return;
        String summary = idea.summary;
        // With the language option on, the summary shown in the editor is converted by the core
        // first; the idea's own summary is not modified.
        if (ConfigMgr.getInstance().getReadConfig().mLanguage && !TextUtils.isEmpty(summary)) {
            summary = core.convertStrFanJian(summary, 1);
        }
        // Old visibility, and whether the old remark was empty, are captured before editing
        // because the submit logic compares them with the new values.
        final boolean savedAsPublic = !idea.isPrivate();
        final boolean savedEmpty = TextUtils.isEmpty(idea.getRemark());
        // The last argument tells the dialog whether the book has a positive id.
        Bundle bundle = IdeaDialog.createArguments(
                summary,
                idea.getRemark(),
                !savedAsPublic,
                bookSource != null && bookSource.getBookItem() != null && bookSource.getBookItem().mBookID > 0
        );
        if (bookSource != null && bookSource.getBookItem() != null) {
            IdeaDialog.putBookInfo(
                    bundle,
                    String.valueOf(bookSource.getBookItem().mBookID),
                    bookSource.getBookItem().mName
            );
        }
        new IdeaDialog(activity, new IdeaDialog.IdeaSubmitCallback() {
            @Override
            public void onSubmit(String remark, String summary, boolean onlyForSelf) {
                boolean isPublic = !onlyForSelf;
                // Only ideas with a positive chapter id get a note type, 1 for public and 2 for
                // private; for a highlight it is set on its attached idea, if any.
                if (idea.getChapterId() > 0) {
                    int noteType = isPublic ? 1 : 2;
                    if (idea instanceof PercentIdeaBean) {
                        ((PercentIdeaBean) idea).noteType = noteType;
                    } else if ((idea instanceof BookHighLight)
                            && ((BookHighLight) idea).mIdea != null) {
                        ((BookHighLight) idea).mIdea.noteType = noteType;
                    }
                }
                // The remark is saved and the list refreshed before the null check below, so a
                // missing note manager skips only the syncing.
                peekBookSource(ReadChapterPanel.this).updateIdeaRemark(idea, remark);
                boolean remarkEmpty = TextUtils.isEmpty(remark);
                peekIdeaDataSet(ReadChapterPanel.this).refresh();
                if (peekNoteManager(ReadChapterPanel.this) == null) {
                    return;
                }
                if (idea instanceof BookHighLight) {
                    peekNoteManager(ReadChapterPanel.this).updateHighlight((BookHighLight) idea);
                }
                // Private to public is the one transition this block skips. Public to private
                // gives deleteRemote true when the old remark was non-empty, or when both old and
                // new are empty, and false when an empty remark gains text. Private to private
                // gives false and re-marks a percent idea with 1.
                if (savedAsPublic || !isPublic) {
                    if (!isPublic) {
                        boolean deleteRemote = !((savedEmpty && !remarkEmpty) || !savedAsPublic);
                        peekNoteManager(ReadChapterPanel.this).syncIdea(idea, deleteRemote, null);
                        if (idea instanceof PercentIdeaBean && !savedAsPublic) {
                            peekNoteManager(ReadChapterPanel.this).updatePercentIdea((PercentIdeaBean) idea, 1);
                        }
                    } else {
                        // Public to public: syncIdea is called with true, an upload follows only
                        // when both old and new remarks are non-empty, and percent ideas are
                        // updated with 2.
                        peekNoteManager(ReadChapterPanel.this).syncIdea(idea, true, null);
                        if (!savedEmpty && !remarkEmpty) {
                            peekNoteManager(ReadChapterPanel.this).uploadIdea(idea, false);
                        }
                        if (idea instanceof PercentIdeaBean) {
                            peekNoteManager(ReadChapterPanel.this).updatePercentIdea((PercentIdeaBean) idea, 2);
                        }
                    }
                }
                // Sent only when a note manager exists, because the early return above skips it.
                APP.sendEmptyMessage(300);
            }
        }, bundle).show();
    }

    /**
     * Rename is allowed only for private notes or notes without a remark; otherwise the first row
     * is disabled and the rename case does nothing.
     */
    public void showNoteMenu(final Activity activity, final Object target, final int position) {
        final LocalIdeaBean note = (LocalIdeaBean) target;
        if (note == null) return;
        final boolean canRename = note.isPrivate() || TextUtils.isEmpty(note.remark);
        // LinkedHashMap keeps insertion order, so rename is row 0, the position disabled below
        // when renaming is not allowed.
        Map<Integer, String> info = new LinkedHashMap<Integer, String>();
        info.put(3, APP.getString(R.string.notes_rename));
        info.put(1, APP.getString(R.string.notes_delete));
        info.put(2, APP.getString(R.string.notes_clear));
        listDialogHelper = new ListDialogHelper(activity, info);
        final int notePosition = position;
        OnZYItemClickListener listener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id) {
                listDialogHelper.updateView(position);
                switch ((int) id) {
                    case 3:
                        if (canRename) {
                            invokeShowEditRemarkDialog(ReadChapterPanel.this, activity, target);
                            // Rename and delete log uc0102 with set 1 and 2.
                            HashMap map = new HashMap();
                            map.put("set", "1");
                            BEvent.event("uc0102", map);
                            break;
                        }
                        break;
                    case 1:
                        invokeDeleteItem(ReadChapterPanel.this, target, notePosition);
                        HashMap map1 = new HashMap();
                        map1.put("set", "2");
                        BEvent.event("uc0102", map1);
                        break;
                    case 2:
                        // Clear-all goes through a confirmation; the deletion itself happens in
                        // showDeleteConfirm's listener.
                        invokeShowDeleteConfirm(ReadChapterPanel.this, APP.getString(R.string.notes_clear), target, APP.getString(R.string.tanks_tip_all_delete_note));
                        break;
                }
            }
        };
        if (!canRename) {
            listDialogHelper.setUnEnbalePosition(0);
        }
        // Kept in the dialog field so the follow-up action can dismiss it.
        dialog = listDialogHelper.buildDialogSys(activity, listener);
        dialog.show();
    }

    public void showBookmarkMenu(Activity activity, final Object target) {
        // Keys 1 and 2: delete this mark, or clear every mark after confirmation.
        Map<Integer, String> info = new ArrayMap<Integer, String>();
        info.put(1, APP.getString(R.string.mark_delete));
        info.put(2, APP.getString(R.string.mark_clear));
        listDialogHelper = new ListDialogHelper(activity, info);
        OnZYItemClickListener listener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id) {
                listDialogHelper.updateView(position);
                switch ((int) id) {
                    case 1:
                        // Position 0 is passed because deleteItem uses the position only for
                        // ideas.
                        invokeDeleteItem(ReadChapterPanel.this, target, 0);
                        break;
                    case 2:
                        invokeShowDeleteConfirm(ReadChapterPanel.this, APP.getString(R.string.mark_clear), target, APP.getString(R.string.tanks_tip_all_delete_mark));
                        break;
                }
            }
        };
        dialog = listDialogHelper.buildDialogSys(activity, listener);
        dialog.show();
    }

    // =========================================================================
    // Window listeners and public entry points
    // =========================================================================

    private MenuActionCallback menuActionListener = new MenuActionCallback() {
        @Override
        public void onMenuAction(int action) {
            // Bottom actions of the window: 1 downloads the remaining chapters, 2 opens the export
            // menu, and 3 opens the book detail page for a book with a positive id when a current
            // activity exists.
            switch (action) {
                case 1:
                    invokeDownloadChapters(ReadChapterPanel.this);
                    break;
                case 2:
                    invokeShowExportDialog(ReadChapterPanel.this);
                    break;
                case 3:
                    if (peekBookSource(ReadChapterPanel.this).getBookItem().mBookID > 0 && APP.getCurrActivity() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("bookid", String.valueOf(peekBookSource(ReadChapterPanel.this).getBookItem().mBookID));
                        ActivityNavigator.openPage(APP.getCurrActivity(), "plugin://pluginwebdiff_bookdetail/BookDetailFragment", bundle, -1, true);
                    }
                    break;
            }
        }
    };
    private WindowUIChapList.InvalidateChapCacheProgress cacheProgressListener =
            new WindowUIChapList.InvalidateChapCacheProgress() {
                @Override
                public void onProgress(int index) {
                    // Only rows currently on screen are visited. The first row with a chapter item
                    // decides, for all rows, whether matching by id is needed.
                    ListView listView = (ListView) peekChapterPager(ReadChapterPanel.this).findViewById(R.id.list_id);
                    boolean isSerial = false;
                    boolean isFirst = true;
                    int count = listView.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View itemView = listView.getChildAt(i);
                        ChapterAdapter.ChapterHolder holder =
                                (ChapterAdapter.ChapterHolder) itemView.getTag();
                        if (holder.chapterItem != null) {
                            if (isFirst) {
                                isFirst = false;
                                isSerial = holder.chapterItem instanceof SerialEpubChapterItem;
                            }
                            if (isSerial) {
                                // Serial EPUB rows refresh only when id plus one equals the
                                // reported index, so index 8 refreshes the row with id 7; other
                                // books refresh every visible row.
                                if (holder.chapterItem.getId() + 1 == index) {
                                    holder.refreshCacheState();
                                }
                            } else {
                                holder.refreshCacheState();
                            }
                        }
                    }
                }
            };

    /**
     * Opens the window with the directory tab first.
     */
    @SuppressLint("InflateParams")
    public void showChapterList(IWindowControl windowControl, BookDeleter bookSource,
                                core cbm, RenderConfig renderConfig,
                                int width, int height) {
        // A missing or finishing activity gets no window.
        if (activity == null || activity.isFinishing()) return;
        this.bookSource = bookSource;
        this.renderConfig = renderConfig;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ArrayList<ChapterItem> chapList = bookSource.getChapterList(true);
        // The core's current catalog item is selected. Without one the first chapter is used, and
        // with an empty list the selection stays null, so findChapterIndex scrolls to row 0.
        ChapterItem selectItem = (ChapterItem) cbm.getCatalogItemCur();
        if (selectItem == null && chapList != null && chapList.size() > 0) {
            selectItem = chapList.get(0);
        }
        // The first call builds the whole window; later calls only refresh the directory page.
        if (chapterListWindow == null) {

            int bookType = bookSource.getBookItem().mType;
            chapterListWindow = new WindowUIChapList(activity, bookSource, width, height);
            // Build IdeaDataSet
            ideaDataSet = new IdeaDataSet(activity, bookSource, this);
            List<View> pagerViewsExt = new ArrayList<View>();
            // The directory uses the extended pager layout and bookmarks the plain one;
            // pagerViewsExt holds them in the same order as the tab labels below, directory first.
            chapterPager = (ViewGroup) inflater.inflate(R.layout.pop_read_chap_list_pager_ext, null);
            markPager    = (ViewGroup) inflater.inflate(R.layout.pop_read_chap_list_pager, null);
            pagerViewsExt.add(chapterPager);
            pagerViewsExt.add(markPager);
            // The window must already exist here because both setups end in refreshEmptyView,
            // which notifies it.
            setupMarkList(bookSource, bookSource.getBookMarks(), markPager);
            setupChapterList(bookSource, selectItem, chapList, chapterPager);

            chapterListWindow.setPagers(pagerViewsExt);
            chapterListWindow.initShowInfor(ReadDisplayConfig.getListBgColor(), ReadDisplayConfig.getSecondaryTextColor(), "");
            chapterListWindow.intTab(
                    new int[]{
                            R.string.read_chap,
                            R.string.read_mark,
                    }
            );
            chapterListWindow.setBookName(bookSource.getBookItem().mName);
            chapterListWindow.noPaddingTop = true;
            chapterListWindow.noPaddingBottom = true;
            // Shown before the bottom listeners are attached; on this path the isShowing check at
            // the end then returns early.
            windowControl.show(900000008, chapterListWindow);
            chapterListWindow.setOnBottomClickListener(menuActionListener, cacheProgressListener);

        } else {
            // Only a ChapterAdapter page gets the new list, selection and scroll position; any
            // other page is left as it was, apart from the empty-view refresh.
            ListView listView = (ListView) chapterPager.findViewById(R.id.list_id);
            ListAdapterBase adapter = (ListAdapterBase) listView.getAdapter();
            if (adapter instanceof ChapterAdapter) {
                currentAdapter.setData(chapList);
                ((ChapterAdapter) adapter).setSelectedItem(selectItem);
                // Scrolls directly here, whereas the first build posts the selection.
                listView.setSelection(findChapterIndex(selectItem, chapList));
                currentAdapter.notifyDataSetChanged();
            }
            refreshEmptyView(currentAdapter, chapterPager);
        }
        chapterListWindow.setListenerWindowStatus(windowStatusListener);
        // Uses the same window id as the first show, so a window that is already up is left as it
        // is.
        if (windowControl.isShowing(900000008)) return;
        windowControl.show(900000008, chapterListWindow);
    }

    /**
     * Opens the same window with the bookmark tab first. It sets only bookSource, and creates
     * neither the idea data set nor the bottom listeners, so export and idea actions depend on
     * showChapterList. An existing window, from either method, is reused with its existing pages
     * and tab order.
     */
    public void showMarkList(IWindowControl windowControl, BookDeleter bookSource, ChapterNode chapterNode, int width, int height) {
        if (activity == null || activity.isFinishing()) return;
        this.bookSource = bookSource;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (chapterListWindow == null) {
            chapterListWindow = new WindowUIChapList(activity, bookSource, width, height);
            // Both pages use the plain pager layout; the directory lists only top-level chapters,
            // with chapterNode selected.
            chapterPager  = (ViewGroup) inflater.inflate(R.layout.pop_read_chap_list_pager, null);
            markPager = (ViewGroup) inflater.inflate(R.layout.pop_read_chap_list_pager, null);
            List<View> pagerViewsExt = new ArrayList<View>();
            // Bookmark page first, matching the tab order set below.
            pagerViewsExt.add(markPager);
            pagerViewsExt.add(chapterPager);
            setupChapterList(bookSource, chapterNode, filterTopLevelChapters(bookSource.getChapterList(true)), chapterPager);
            setupMarkList(bookSource, bookSource.getBookMarks(), markPager);
            chapterListWindow.setPagers(pagerViewsExt);
            // Colors come from resources passed through the night color conversion, rather than
            // from ReadDisplayConfig as in showChapterList.
            int nightColor = Util.getNightColor(APP.getResources().getColor(R.color.menu_color_list_bg));
            int nightSelect = Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_secondary));
            chapterListWindow.initShowInfor(nightColor, nightSelect, "");
            chapterListWindow.intTab(new int[]{ R.string.read_mark, R.string.read_chap});
            chapterListWindow.setBookName(bookSource.getBookItem().mName);
        }
        chapterListWindow.setListenerWindowStatus(windowStatusListener);
        // The padding flags are set on every call here, whereas showChapterList sets them only
        // while building.
        chapterListWindow.noPaddingTop = true;
        chapterListWindow.noPaddingBottom = true;
        if (windowControl.isShowing(900000008)) return;
        windowControl.show(900000008, chapterListWindow);
    }

}
