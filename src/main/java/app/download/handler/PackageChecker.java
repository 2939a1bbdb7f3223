package app.download.handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Whether an app is there to open a link.
 */
public class PackageChecker {
    public static boolean isAppAvailable(Context context, String link) {
        return !TextUtils.isEmpty(link) && PermissionUtil.canResolveIntent(context, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }
}
