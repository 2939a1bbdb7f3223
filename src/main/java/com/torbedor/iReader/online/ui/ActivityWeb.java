/*
 * Builds a FrameLayout with a generated id as the whole content view. On first creation it adds a
 * WebFragment there, whose "url" argument is copied from the intent's "url" extra.
 */
package com.torbedor.iReader.online.ui;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.fragment.WebFragment;

/**
 * The app's web screen: the page of the "url" extra in a WebFragment.
 */
public class ActivityWeb extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(android.view.View.generateViewId());
        setContentView(content);
        // The fragment is added only when savedInstanceState is null, so a recreated activity does
        // not add a second WebFragment.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("url", getIntent().getStringExtra("url"));
            // commitNow runs the transaction at once, so the fragment is attached before onCreate
            // returns.
            getSupportFragmentManager().beginTransaction()
                    .add(content.getId(), WebFragment.newInstance(args)).commitNow();
        }
    }
}
