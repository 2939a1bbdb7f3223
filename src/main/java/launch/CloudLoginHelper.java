package launch;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;

/**
 * Brings the home screen (the shelf with its cloud books) to the front.
 */
public class CloudLoginHelper {

    public static void open(Activity activity) {
        if (activity == null || activity instanceof ActivityBookShelf) {
            return;
        }
        Intent intent = new Intent(activity, ActivityBookShelf.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }
}
