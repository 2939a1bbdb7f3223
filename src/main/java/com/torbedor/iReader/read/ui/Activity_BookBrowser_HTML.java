package com.torbedor.iReader.read.ui;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.webkit.WebView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.vellelor.cata.akmh.R;

import java.io.File;

import epub.chapter.BookDeleter;
import epub.chapter.ChmBook;

import position.ReadPosition;

import webserver.ChmConfig;

/**
 * Shows a local HTML (or CHM) file, given as the "FilePath" extra, in a web view. A CHM book is
 * served by the local web server: its page loads in a BookView_Web once the book has opened (401),
 * and a book that can't be read (402) shows a message.
 */
public class Activity_BookBrowser_HTML extends ActivityBase {
    public WebView webView;
    public ChmBook mBook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("FilePath");
        BookDeleter book = path != null ? BookDeleter.createBook(path) : null;
        if (book instanceof ChmBook) {
            mBook = (ChmBook) book;
            webView = new BookView_Web(this);
            setContentView(webView);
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

    @Override
    public boolean handleMessage(Message msg) {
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
