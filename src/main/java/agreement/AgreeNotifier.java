package agreement;

import android.content.Intent;

import com.torbedor.iReader.idea.ActionManager;

/**
 * Tells the rest of the app, by an in-app broadcast, that the user agreed to the privacy terms.
 */
public class AgreeNotifier {
    public static final String ACTION_AGREED = "privacy_agreed";

    public static void notifyAgreed() {
        ActionManager.sendBroadcast(new Intent(ACTION_AGREED));
    }
}
