package com.torbedor.iReader.thirdplatform.barcode.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.vellelor.cata.akmh.R;

/**
 * Shows the text of a scanned code that is neither a link nor a product code ("content" extra),
 * selectable so it can be copied.
 */
public class ResultActivity extends ActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_result_act);
        TextView content = (TextView) findViewById(R.id.tvResultContent);
        content.setText(getIntent().getStringExtra("content"));
        content.setTextIsSelectable(true);
    }
}
