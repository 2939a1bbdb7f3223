/*
 * Reads facts about installed packages from PackageManager and from system properties, and turns
 * each lookup failure into a fallback value instead of an exception. The fallback differs by
 * method (false, "app", "0", 0, -1 or null), so callers must check for the one each method uses.
 */
package mcs.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class PackageUtils {

	public static final int SDK_VERSION_O = 26;

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			// A missing package makes getPackageInfo throw NameNotFoundException, and that is the
			// only path that returns false.
			context.getPackageManager().getPackageInfo(packageName, 1);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			Logger2.logError("isExistPackage NameNotFoundException:" + e.getMessage());
			return false;
		}
	}

	public static String getAppLabel(Context paramContext) {
		try {
			// An app with no label resource has labelRes 0, which makes getString throw, so the
			// result falls back to "app".
			return paramContext.getResources().getString(
					paramContext.getPackageManager()
							.getPackageInfo(paramContext.getPackageName(), 0).applicationInfo.labelRes);
		} catch (Exception e) {
			Logger2.printException(e);
			return "app";
		}
	}

	public static String getPackageName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
		} catch (Exception e) {
			Logger2.printException(e);
		}
		return "0";
	}

	public static String intsToString(int ints[]) {
		StringBuilder r = new StringBuilder();
		for (int i : ints) {
			// Each int becomes one char by its UTF-16 code, so {72, 105} gives "Hi".
			r.append((char) i);
		}
		return r.toString();
	}

	public static String getSystemProperty(String key, String defValue) {
		String value = defValue;
		try {
			// SystemProperties is reached by reflection. get is static, so the class object passed
			// to invoke as the receiver is ignored. Any failure other than
			// IllegalArgumentException leaves defValue as the result.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			value = (String) (get.invoke(c, key, defValue));
		} catch (IllegalArgumentException iae) {
			throw iae;
		} catch (Exception e) {
		}
		return value;
	}

	public static int getVersionCode(Context paramContext, String paramString) {
		try {
			int i = paramContext.getPackageManager().getPackageInfo(paramString, 0).versionCode;
			return i;
		} catch (Exception localException) {
			Logger2.logInfo("getVersionCode--Exception:" + localException.getMessage());
		}
		return 0;
	}

	public static int getOwnVersionCode(Context context) {
		try {
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			return versionCode;
		} catch (Exception ex) {

		}
		return 0;
	}

	public static String getOwnVersionName(Context context){
		try{
			String versionName=context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
			return versionName;
		}catch(Exception ex){

		}
		return "0";
	}

	public static String getVersionName(Context paramContext, String paramString) {
		try {
			return paramContext.getPackageManager().getPackageInfo(paramString, 0).versionName;
		} catch (Exception localException) {
			Logger2.logInfo("getVersionName--Exception:" + localException.getMessage());
		}
		// Unlike getOwnVersionName, which falls back to "0", this returns null for a missing
		// package.
		return null;
	}


	public static boolean isSupportPush(Context context, String packageName, String key) {
		boolean isSupportPush = false;
		ApplicationInfo appInfo = null;
		try {
			appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			Logger2.logError("isSupportPush NameNotFoundException:" + e.getMessage());
		}
		if (appInfo != null && appInfo.metaData != null) {
			// The result stays false when the package is missing, has no meta-data, or lacks the
			// key.
			isSupportPush = appInfo.metaData.getBoolean(key, false);
		}
		return isSupportPush;
	}

	public static int parseIntOrDefault(String value) {
		try {
			if (!TextUtils.isEmpty(value)) {
				// "42" gives 42. "4x" throws and, like null or "", gives -1, which cannot be told
				// apart from a parsed "-1".
				return Integer.parseInt(value);
			}
			return -1;

		} catch (NumberFormatException e) {
			Logger2.logError("parseInt--NumberFormatException" + e.getMessage());
		}
		return -1;
	}
}
