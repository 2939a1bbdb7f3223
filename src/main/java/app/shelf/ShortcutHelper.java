/*
 * Creates a home-screen launcher shortcut for the app once, and checks whether one exists.
 * createShortcut broadcasts the INSTALL_SHORTCUT intent and records in SPHelper that it did so.
 * hasShortcut queries the launcher2 settings content provider for a favorite titled with the app
 * label. The two methods do not consult each other.
 */
package app.shelf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.tools.Util;

public final class ShortcutHelper {

    public static ShortcutHelper instance;

    public static ShortcutHelper getInstance() {
        if (instance == null) {
            instance = new ShortcutHelper();
        }
        return instance;
    }

    public void createShortcut(Context context) {
        // The flag is set right after the broadcast whether or not the launcher accepted it, so
        // later calls return here even if no shortcut appeared.
        boolean hasAddShorCut = SPHelper.getInstance().getBoolean(
                "HasAddShorCut", false);
        if (hasAddShorCut) {
            return;
        }
        Intent intent = new Intent(
                "com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra("android.intent.extra.shortcut.NAME", context
                .getResources().getString(R.string.app_name));
        // 不允许重复创建
        intent.putExtra("duplicate", false);
        // 需要现实的启动LAUNCHER
        ComponentName comp = new ComponentName(context.getPackageName(),
                "com.vellelor.iReader.ui.activity.WelcomeActivity");
        // The shortcut starts WelcomeActivity as a MAIN/LAUNCHER intent in a new task, and
        // RESET_TASK_IF_NEEDED makes it behave like a launcher tap on an existing task.
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN).setComponent(comp);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);

        // The icon is passed as a resource reference rather than a bitmap, so the launcher loads
        // it from this package.
        Parcelable icon = Intent.ShortcutIconResource.fromContext(context,
                com.vellelor.cata.akmh.R.mipmap.icon);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        // 广播方式发送
        context.sendBroadcast(intent);
        SPHelper.getInstance().setBoolean("HasAddShorCut", true);
    }

    public boolean hasShortcut(Context context) {
        boolean isInstallShortcut = false;
        final ContentResolver cr = context.getContentResolver();
        String AUTHORITY = "com.android.launcher2.settings";

        // If the label lookup throws, title stays null and is passed as the selection argument
        // anyway.
        String title = null;
        try {
            final PackageManager pm = context.getPackageManager();
            title = pm
                    .getApplicationLabel(
                            pm.getApplicationInfo(context.getPackageName(),
                                    PackageManager.GET_META_DATA)).toString();
        } catch (Exception e) {
        }

        final Uri uri = Uri.parse("content://" + AUTHORITY + "/favorites?notify=true");

        Cursor cursor = null;
        try {
            cursor = cr.query(uri, null, "title=?",
                    new String[]{
                            title
                    }, null);
            // A null cursor, which ContentResolver.query returns when it cannot reach the
            // provider, counts as no shortcut.
            if (cursor != null && cursor.getCount() > 0) {
                isInstallShortcut = true;
            }
        } finally {
            // The cursor is closed in finally even if the query throws, and a null cursor is
            // handed to Util.close as well.
            Util.close(cursor);
        }
        return isInstallShortcut;
    }

    public interface ShortcutListener {
        void onShortcut(Intent data);
    }
}
