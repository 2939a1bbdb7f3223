/*
 * Thin wrappers around Resources.getIdentifier that turn a resource name and type into a numeric
 * ID. Most methods use the context from DownloadComponentManager and the app's package name;
 * getDrawableId and getAttrId take the package explicitly, and getStringId takes its own context.
 * Every method catches exceptions, prints the stack trace and returns 0, the same value
 * getIdentifier gives for an unknown name, so callers cannot tell a failure from a missing name.
 */
package app.download4;

import android.content.Context;

import app.download2.DownloadComponentManager;

public class ResourceIds {

    public static int getColorId(String key) {
        try {
            // If DownloadComponentManager has no context yet, the resulting NullPointerException
            // is caught and 0 is returned.
            return DownloadComponentManager.getAppContext().getResources().getIdentifier(key, "color", DownloadComponentManager.getAppContext().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int getStringId(Context context, String key) {
        try {
            return context.getResources().getIdentifier(key, "string", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int getLayoutId(String key) {
        try {
            return DownloadComponentManager.getAppContext().getResources().getIdentifier(key, "layout", DownloadComponentManager.getAppContext().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int getDrawableId(String key, String packageName) {
        try {
            // packageName selects whose resources are searched: "android" for framework drawables,
            // or the app package for its own.
            return DownloadComponentManager.getAppContext().getResources().getIdentifier(key, "drawable", packageName);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int getStringIdFromAppContext(String key) {
        return getStringId(DownloadComponentManager.getAppContext(), key);
    }

    public static int getDrawableIdInAppPackage(String key) {
        try {
            // getDrawableId already catches its own exceptions, so this outer catch only covers
            // fetching the package name.
            return ResourceIds.getDrawableId(key, DownloadComponentManager.getAppContext().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public static int getAttrId(String key, String packageName) {
        try {
            // Attributes use the attr type, for example textColor with package "android".
            return DownloadComponentManager.getAppContext().getResources().getIdentifier(key, "attr", packageName);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int getStyleId(String key) {
        try {
            return DownloadComponentManager.getAppContext().getResources().getIdentifier(key, "style", DownloadComponentManager.getAppContext().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int getViewId(String key) {
        try {
            // View IDs are looked up under the id type in the app package.
            return DownloadComponentManager.getAppContext().getResources().getIdentifier(key, "id", DownloadComponentManager.getAppContext().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
