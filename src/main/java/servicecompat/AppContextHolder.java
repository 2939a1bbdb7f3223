package servicecompat;

import android.content.Context;
import android.content.Intent;

/**
 * Makes a service intent explicit: since Android 5, an implicit one is refused.
 */
public class AppContextHolder {

    public static Intent wrapIntent(Context context, Intent intent) {
        if (intent != null && intent.getComponent() == null && intent.getPackage() == null) {
            intent.setPackage(context.getPackageName());
        }
        return intent;
    }
}
