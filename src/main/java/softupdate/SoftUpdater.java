package softupdate;

import com.torbedor.iReader.DB.SPHelper;

/**
 * The app's own update check. A check asked for by a notice or a push is marked here; the update
 * request and its dialog come with the software-update job.
 */
public class SoftUpdater {
    public static final String KEY_CHECK_REQUESTED = "soft_update_check_requested";

    public static void check() {
        SPHelper.getInstance().setLong(KEY_CHECK_REQUESTED, System.currentTimeMillis());
    }
}
