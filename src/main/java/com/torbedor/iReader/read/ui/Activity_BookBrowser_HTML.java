package com.torbedor.iReader.read.ui;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Book.BookMark;
import com.vellelor.cata.akmh.R;

import java.io.File;

import epub.chapter.BookDeleter;
import epub.chapter.ChmBook;

import lit.reader.ChapterNode;

import position.ReadPosition;

import reader.chaplist.CartoonFloatMessages;
import reader.chaplist.ListAdapterBase;
import reader.chaplist.ReadChapterPanel;

import webserver.ChmConfig;

/**
 * Shows a local HTML (or CHM) file, given as the "FilePath" extra, in a web view. A CHM book is
 * served by the local web server: its page loads in a BookView_Web once the book has opened (401),
 * and a book that can't be read (402) shows a message. Its Contents button opens the chapter panel
 * on the book's bookmarks and contents; a tap on a page or a bookmark loads it.
 */
public class Activity_BookBrowser_HTML extends ActivityBase implements CartoonFloatMessages {
    public WebView webView;
    public ChmBook mBook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("FilePath");
        // With no "FilePath" extra nothing is opened and the plain-WebView branch shows an empty
        // page.
        BookDeleter book = path != null ? BookDeleter.createBook(path) : null;
        if (book instanceof ChmBook) {
            mBook = (ChmBook) book;
            webView = new BookView_Web(this);
            Button contents = new Button(this);
            contents.setText(R.string.chm_contents);
            contents.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContents();
                }
            });
            LinearLayout page = new LinearLayout(this);
            page.setOrientation(LinearLayout.VERTICAL);
            // Zero height with weight 1 lets the web view take all the space above the button.
            page.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            page.addView(contents);
            setContentView(page);
            // The server is started before openBook so the book's pages can be served once the
            // open completes.
            ChmConfig.getInstance().start();
            mBook.openBook();
            return;
        }
        webView = new WebView(this);
        webView.getSettings().setAllowFileAccess(true);
        setContentView(webView);
        if (path != null) {
            webView.loadUrl(Uri.fromFile(new File(path)).toString());
        }
    }

    public void showContents() {
        ReadChapterPanel panel = new ReadChapterPanel(this);
        panel.setChapterCallback(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Opens the panel on the chapter the web view currently shows, sized to the whole screen.
        panel.showMarkList(mControl, mBook, (ChapterNode) mBook.getCurrentChapter(webView), metrics.widthPixels, metrics.heightPixels);
    }

    @Override
    public void onItemClick(Object item, ListAdapterBase adapter, int position) {
        // Group nodes are only headings and load nothing; a chapter's path or a bookmark's
        // position is turned into a loadable address by toAccessPath.
        if (item instanceof ChapterNode && !((ChapterNode) item).isGroup()) {
            webView.loadUrl(mBook.toAccessPath(((ChapterNode) item).getPath()));
        } else if (item instanceof BookMark) {
            webView.loadUrl(mBook.toAccessPath(((BookMark) item).mPositon));
        }
    }

    @Override
    public void onItemLongClick(Object item, ListAdapterBase adapter, int position) {
    }

    @Override
    public boolean handleMessage(Message msg) {
        // These codes are handled only for a CHM book; every other message goes to the base class.
        if (mBook != null && msg.what == 401) {
            webView.loadUrl(((ReadPosition) msg.obj).position);
            return true;
        }
        if (mBook != null && msg.what == 402) {
            APP.showToast(R.string.read_open_fail);
            finish();
            return true;
        }
        return super.handleMessage(msg);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A set mBook means webView was created as a BookView_Web, and the position is saved as
        // horizontal and vertical scroll percentages.
        if (mBook != null && mBook.isOpen()) {
            BookView_Web view = (BookView_Web) webView;
            mBook.saveReadPosition(view, view.getHorizontalScrollPercent(), view.getVerticalScrollPercent());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBook != null) {
            mBook.close();
        }
    }
}
