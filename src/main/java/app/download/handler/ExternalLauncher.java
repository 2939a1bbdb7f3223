/*
 * Opens a link with an ACTION_VIEW intent, returning true only after an activity was started.
 */
package app.download.handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Opens a page in the app that handles its link.
 */
public class ExternalLauncher {
    public static boolean openUrl(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checking first avoids the exception startActivity throws when nothing handles the link.
        if (!PermissionUtil.canResolveIntent(context, intent)) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }
}
