/*
 * Opens one fragment page from an intent. newIntent stores the fragment's class name and the
 * arguments bundle as extras, and onCreate rebuilds the fragment by reflection inside a container
 * it creates in code.
 */
package router;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.LOG;

/**
 * The screen that shows one of the app's own pages (a fragment, routed as "page://NAME"), with the
 * route's bundle as the fragment's arguments.
 */
public class ActivityPageHost extends ActivityBase {
    public static final String EXTRA_PAGE = "page";
    public static final String EXTRA_ARGUMENTS = "arguments";

    public static Intent newIntent(Context context, Class<? extends Fragment> page, Bundle arguments) {
        return new Intent(context, ActivityPageHost.class).putExtra(EXTRA_PAGE, page.getName())
                .putExtra(EXTRA_ARGUMENTS, arguments);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        // The fragment transaction attaches the page by view id, so the container created in code
        // needs a generated id.
        content.setId(android.view.View.generateViewId());
        setContentView(content);
        // The page is added only on a first creation, because with saved state the fragment
        // manager restores its fragments itself.
        if (savedInstanceState == null) {
            try {
                Fragment page = Class.forName(getIntent().getStringExtra(EXTRA_PAGE)).asSubclass(Fragment.class).newInstance();
                page.setArguments(getIntent().getBundleExtra(EXTRA_ARGUMENTS));
                getSupportFragmentManager().beginTransaction().add(content.getId(), page).commitNow();
            } catch (Exception e) {
                LOG.e(e);
                finish();
            }
        }
    }
}
