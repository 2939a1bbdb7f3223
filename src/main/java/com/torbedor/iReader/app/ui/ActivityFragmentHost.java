package com.torbedor.iReader.app.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.torbedor.iReader.tools.LOG;
import com.vellelor.cata.akmh.R;

/**
 * The screen that shows one of the app's own pages (a "page://NAME" route): the fragment class in
 * KEY_PAGE, with the intent's extras as its arguments.
 */
public class ActivityFragmentHost extends ActivityBase {
    public static final String KEY_PAGE = "page";
    public Fragment page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setId(R.id.page_host_root);
        setContentView(root);
        if (savedInstanceState != null) {
            page = getSupportFragmentManager().findFragmentById(R.id.page_host_root);
            return;
        }
        try {
            page = (Fragment) Class.forName(getIntent().getStringExtra(KEY_PAGE)).newInstance();
            page.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.page_host_root, page).commitNow();
        } catch (Exception e) {
            LOG.e(e);
            finish();
        }
    }
}
