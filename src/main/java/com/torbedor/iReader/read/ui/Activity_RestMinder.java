/*
 * Builds the whole reminder in code with no layout file: a vertical, centred column with one line
 * of text and one button, set as the content view at the end of onCreate.
 */
package com.torbedor.iReader.read.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.vellelor.cata.akmh.R;

/** The rest reminder: after the set minutes of reading it asks the reader to rest; its button goes back. */
public class Activity_RestMinder extends ActivityBase {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView text = new TextView(this);
        // The minutes are read from the shared read configuration once, when the screen is
        // created, and passed as the string's format argument, so changing the setting later does
        // not update a reminder that is already open.
        text.setText(getString(R.string.rest_mind_text, ConfigMgr.getInstance().getReadConfig().mRestMindTime));
        layout.addView(text);
        Button ok = new Button(this);
        ok.setText(R.string.rest_mind_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing is the only action the screen offers.
                finish();
            }
        });
        layout.addView(ok);
        setContentView(layout);
    }
}
