package com.torbedor.iReader.online.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.vellelor.cata.akmh.R;

/**
 * The fee (recharge) page: the "feeUrl" extra's page in a WebFragment ("start_from" and "feetype"
 * say who opened it). Payment itself is the billing service's, which is not here: nothing is ever
 * paid, so the page always answers RESULT_CANCELED.
 */
public class ActivityFee extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        String feeUrl = getIntent().getStringExtra("feeUrl");
        FrameLayout content = new FrameLayout(this);
        content.setId(android.view.View.generateViewId());
        setContentView(content);
        if (TextUtils.isEmpty(feeUrl)) {
            TextView empty = new TextView(this);
            empty.setText(R.string.fee_page_unavailable);
            content.addView(empty);
        } else if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("url", feeUrl);
            getSupportFragmentManager().beginTransaction()
                    .add(content.getId(), WebFragment.newInstance(args)).commitNow();
        }
    }
}
