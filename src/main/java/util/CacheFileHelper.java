/*
 * Supplies the ad module with device ids, the user agent, URL encoding, pixel sizes, creative
 * cache paths and day parsing. Each device-id getter first goes through allowed(), which needs a
 * non-null context, the privacy agreement and, when one is named, the granted permission. A
 * refusal, a null from the system or a thrown error gives "" instead of null. Creatives are cached
 * under the app cache dir's "ad" folder, named from the URL's hash and the type.
 */
package util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.torbedor.iReader.app.APP;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import privacy.LoginFeatureSwitch;

/**
 * The ad module's device, time, size and cache-file helpers. Device ids are empty until the user
 * agreed to the privacy terms, and each also needs its permission.
 */
public class CacheFileHelper {
    /** The one day format of schedules and show records. */
    public static final String DAY_FORMAT = "yyyy-MM-dd";
    /**
     * The subfolder of the app's cache dir that getCacheFile puts creatives in.
     */
    public static final String CACHE_DIR = "ad";

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        // Returns before the TelephonyManager is touched, so an unagreed or unpermitted call never
        // reaches the system service.
        if (!allowed(context, Manifest.permission.READ_PHONE_STATE)) {
            return "";
        }
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return nonNull(manager.getDeviceId());
        } catch (Throwable e) {
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    public static String getMacAddress(Context context) {
        if (!allowed(context, Manifest.permission.ACCESS_WIFI_STATE)) {
            return "";
        }
        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return nonNull(manager.getConnectionInfo().getMacAddress());
        } catch (Throwable e) {
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        // Null checks only the context and the privacy agreement, because ANDROID_ID needs no
        // runtime permission.
        if (!allowed(context, null)) {
            return "";
        }
        return nonNull(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public static String getUserAgent(Context context) {
        try {
            return nonNull(WebSettings.getDefaultUserAgent(context));
        } catch (Throwable e) {
            // Used when WebView's default agent can't be had; it is still "" if the http.agent
            // property is unset.
            return nonNull(System.getProperty("http.agent"));
        }
    }

    /** UTF-8 URL encoding; null gives "". */
    public static String encodeParam(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static int dipToPixel(Context context, int dip) {
        return dipToPixelByResources(context.getResources(), dip);
    }

    public static int dipToPixelByResources(Resources resources, int dip) {
        // Adding 0.5 before truncation rounds positive values to the nearest pixel: 10 dip at
        // density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dip * resources.getDisplayMetrics().density + 0.5f);
    }

    /** The cache file of a creative (type 0 image, 2 animation), whether it was loaded or not. */
    public static File getCacheFile(String url, int type) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        File dir = new File(APP.getAppContext().getCacheDir(), CACHE_DIR);
        // The same URL with types 0 and 2 maps to two files, hash_0 and hash_2, so each creative
        // type is cached separately.
        return new File(dir, HashUtil.hash(url) + "_" + type);
    }

    /** The path of the creative's cached file, or null while it isn't loaded. */
    public static String resolveUrl(String url, int type) {
        File file = getCacheFile(url, type);
        // Only an existing regular file counts; a missing file or a folder gives null.
        return file != null && file.isFile() ? file.getAbsolutePath() : null;
    }

    /** The day's start in epoch ms, or 0 when the text isn't a day. */
    public static long parseDay(String day) {
        try {
            // A new formatter per call, since SimpleDateFormat isn't thread-safe; the day starts
            // in the default time zone, and lenient parsing rolls an out-of-range month or day
            // over instead of failing.
            return new SimpleDateFormat(DAY_FORMAT, Locale.US).parse(day).getTime();
        } catch (ParseException | RuntimeException e) {
            // RuntimeException also covers null text, which makes parse throw.
            return 0L;
        }
    }

    public static String formatDay(Date date) {
        return new SimpleDateFormat(DAY_FORMAT, Locale.US).format(date);
    }

    private static boolean allowed(Context context, String permission) {
        // Evaluated in order: a null context stops first, then a missing agreement, then the
        // permission check.
        return context != null && LoginFeatureSwitch.isAgreed() && (permission == null
                || context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
