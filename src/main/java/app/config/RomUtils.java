/*
 * Provides static checks of the device's manufacturer, brand, build fingerprint and system
 * properties; each check returns false rather than throwing when a value is missing.
 * getManufacturer turns a null manufacturer into an empty string and trims any other value, so the
 * substring checks built on it need no null test. getSystemProperty runs the getprop command as a
 * fallback source.
 */
package app.config;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class RomUtils {

	public static final CharSequence SONY_BRAND = "sony";

	public static final CharSequence AMIGO_BRAND = "amigo";

	public static final CharSequence FUNTOUCH_BRAND = "funtouch";

	public static boolean isNubia() {
		return getManufacturer().toUpperCase().contains("NUBIA");
	}

	/**
	 * 获取系统属性
	 */
	public static String getSystemProperty(String propName) {
		String line = "";
		BufferedReader input = null;
		try {
			// Returns the first output line: the result is "" if the command fails before reading
			// and null if it prints nothing.
			Process p = Runtime.getRuntime().exec("getprop " + propName);
			input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
			line = input.readLine();
			p.destroy();
		} catch (Throwable ex) {
			return line;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
		return line;
	}

	/**
	 * 是否是Miui
	 */
	public static boolean isMiui() {
		try {
			// Only whether the class loads matters; a ClassNotFoundException falls through to
			// false.
			final Class<?> miuiBuildClass = Class.forName("miui.os.Build");
			if (miuiBuildClass.getName().length() > 0) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 是否是华为
	 */
	public static boolean isHuawei(Context context) {
		return getManufacturer().toUpperCase().contains("HUAWEI");
	}

	/**
	 * 是否是oppo
	 */
	public static boolean isOppo() {
		String manufacturer = Build.MANUFACTURER;
		if (!TextUtils.isEmpty(manufacturer)) {
			return manufacturer.toLowerCase().contains("oppo");
		}
		return false;
	}

	public static boolean isOnePlus() {
		return "OnePlus".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isMeizu() {
		String brand = Build.BRAND;
		if (brand == null) {
			return false;
		} else {
			return brand.toLowerCase(Locale.ENGLISH).contains("meizu");
		}
	}

	public static boolean isSamsung() {
		// equalsIgnoreCase returns false for a null brand or manufacturer, so no null check is
		// needed.
		return "samsung".equalsIgnoreCase(Build.BRAND) || "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isVivo() {
		String fingerprint = Build.FINGERPRINT;
		String incremental;
		// The system property is read only when the fingerprint is empty; a non-empty fingerprint
		// without the marker returns false directly.
		if (!TextUtils.isEmpty(fingerprint)) {
			return fingerprint.contains("VIBEUI_V2");
		} else {
			incremental = getSystemProperty("ro.build.version.incremental");
			return !TextUtils.isEmpty(incremental) && incremental.contains("VIBEUI_V2");
		}
	}

	public static boolean isAsus() {
		return getManufacturer().toUpperCase().contains("ASUS");

	}


	public static String getManufacturer(){
		String manufacturer =  Build.MANUFACTURER;
		if (manufacturer==null){
			return "";
		}else {
			return manufacturer.trim();
		}
	}
}
