package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.content.Intent;

/**
 * The handwritten-notebook (HWN) reader; its screen comes with the notebook job.
 */
public class ActivityBookBrowserNotebook extends Activity {

    public static void start(Activity activity, String path) {
        Intent intent = new Intent(activity, ActivityBookBrowserNotebook.class);
        intent.putExtra("FilePath", path);
        activity.startActivity(intent);
    }
}
