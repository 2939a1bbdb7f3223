package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.File;

/**
 * Shows a local HTML (or CHM) file, given as the "FilePath" extra, in a web view.
 */
public class Activity_BookBrowser_HTML extends Activity {
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setAllowFileAccess(true);
        setContentView(webView);
        String path = getIntent().getStringExtra("FilePath");
        if (path != null) {
            webView.loadUrl(Uri.fromFile(new File(path)).toString());
        }
    }
}
