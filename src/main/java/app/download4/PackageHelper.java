/*
 * Reads installed-package details through the application context held by
 * DownloadComponentManager. getVersionCode and getAppInfo each fetch a PackageInfo by name. The
 * first returns only its version code, or -1 on failure, while the second passes it to
 * buildAppInfo to fill an AppInfo, or returns null on failure. isBlank screens names for
 * getVersionCode, and a missing package is caught and printed rather than thrown.
 */
package app.download4;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import app.download2.DownloadComponentManager;

public final class PackageHelper {

    /**
     * Returns -1 both for a blank name and for a package the system does not know, so callers
     * cannot tell the two cases apart; for example "  " returns -1 without querying the
     * PackageManager.
     */
    public static int getVersionCode(String pkgName) {
        if (isBlank(pkgName)) {
            return -1;
        }
        Context appContext = DownloadComponentManager.getAppContext();
        PackageManager packageManager = appContext.getPackageManager();
        int versionCode = -1;
        try {
            PackageInfo pkgInfo = packageManager.getPackageInfo(pkgName, 0);
            if (pkgInfo != null) {
                versionCode = pkgInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Turns a PackageInfo into an AppInfo, loading the label and icon through the given manager on
     * each call; a null PackageInfo gives null.
     */
    public static AppInfo buildAppInfo(PackageManager manager, PackageInfo p){
        if (p == null){
            return null;
        }
        final ApplicationInfo appInfo = p.applicationInfo;
        String packageName = p.packageName;
        String appName = appInfo.loadLabel(manager).toString();
        Drawable icon = appInfo.loadIcon(manager);
        String path = appInfo.sourceDir;
        String pkgVn = p.versionName;
        int pkgVnCode = p.versionCode;
        // Tests only the FLAG_SYSTEM bit of the flags mask, so other set bits do not affect the
        // result.
        boolean isSystem = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

        return new AppInfo(packageName, appName, icon, path,
                pkgVn, pkgVnCode, isSystem);
    }


    /**
     * Unlike getVersionCode it does not screen the name with isBlank; an unknown package is caught
     * and yields null, and so does a null PackageManager.
     */
    public static AppInfo getAppInfo(String pkgName){
        final PackageManager manager;
        try {
            manager = DownloadComponentManager.getAppContext().getPackageManager();
            if(manager == null){
                return null;
            }
            return buildAppInfo(manager, manager.getPackageInfo(pkgName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True for null, empty or all-whitespace text as judged by Character.isWhitespace: "" and "
     * \t" give true, while " a " stops at 'a' and gives false.
     */
    public static boolean isBlank(String str){
        if(str == null){
            return true;
        }
        int len = str.length();
        for (int i = 0; i < len; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static class AppInfo {
        public Drawable icon;
        public String appName;
        public boolean isSystem;
        public String packageName;
        public String path;
        public String versionName;
        public int versionCode;

        /**
         * Assigns each field through its setter, so the object is fully filled once constructed.
         */
        public AppInfo(String packageName, String appName, Drawable icon, String path,
                       String versionName, int versionCode, boolean isSystem){
            setAppName(appName);
            setIcon(icon);
            setPackageName(packageName);
            setPath(path);
            setVersionName(versionName);
            setVersionCode(versionCode);
            setSystem(isSystem);
        }

        public void setPath(String path) {
            this.path = path;
        }

        public Drawable getIcon(){
            return icon;
        }

        public void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public void setSystem(boolean system) {
            isSystem = system;
        }

        public boolean isSystem(){
            return isSystem;
        }

        public String getPackageName(){
            return packageName;
        }

        public String getAppName(){
            return appName;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public String getPath(){
            return path;
        }

        public String getVersionName(){
            return versionName;
        }

        public int getVersionCode(){
            return versionCode;
        }

        @Override
        public String toString() {
            return "{\n" +
                    "  pkg name: " + getPackageName() + "\n" +
                    "  app icon: " + getIcon() + "\n" +
                    "  app name: " + getAppName() + "\n" +
                    "  app path: " + getPath() + "\n" +
                    "  app v name: " + getVersionName() + "\n" +
                    "  app v code: " + getVersionCode() + "\n" +
                    "  is system: " + isSystem() + "}";
        }
    }
}
