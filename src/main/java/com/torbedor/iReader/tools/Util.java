package com.torbedor.iReader.tools;

import java.util.Map;
import java.util.Locale;
import java.text.SimpleDateFormat;
import java.text.ParseException;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuff;
import android.graphics.ColorFilter;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import com.torbedor.iReader.app.APP;

import java.io.Closeable;
import java.lang.reflect.Field;

/**
 * Reflection, screen and system helpers.
 */
public class Util {

    /**
     * Sets the field declared by the object's own class; does nothing when it has none.
     */
    public static void setField(Object obj, String name, Object value) {
        if (obj == null) {
            return;
        }
        try {
            Field field = obj.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(obj, value);
        } catch (Throwable e) {
        }
    }

    /**
     * Sets the field on the first class up the hierarchy that declares it.
     */
    public static void setFieldAllClass(Object obj, String name, Object value) {
        if (obj == null) {
            return;
        }
        Field field = getFieldInClass(obj.getClass(), name);
        if (field != null) {
            try {
                field.set(obj, value);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * The accessible field of that name on the class or its superclasses, or null.
     */
    public static Field getFieldInClass(Class<?> clazz, String name) {
        while (clazz != null) {
            try {
                Field field = clazz.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (Throwable e) {
                clazz = clazz.getSuperclass();
            }
        }
        return null;
    }

    public static int getStatusBarHeight() {
        Resources res = APP.getAppContext().getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * Height of the navigation bar below the content: the real screen height less the usable one.
     */
    public static int getBottomStatusHeight(Activity activity) {
        DisplayMetrics real = new DisplayMetrics();
        DisplayMetrics usable = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(real);
        activity.getWindowManager().getDefaultDisplay().getMetrics(usable);
        return Math.max(0, real.heightPixels - usable.heightPixels);
    }

    public static boolean isMIUI() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isFlyme() {
        return Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme");
    }

    public static void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
        if (activity != null) {
            activity.overridePendingTransition(enterAnim, exitAnim);
        }
    }

    public static int dipToPixel(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density);
    }

    /** Dip to pixels, rounded, at least 1 for a positive size. */
    public static int dipToPixel2(Context context, float dip) {
        int px = Math.round(dip * context.getResources().getDisplayMetrics().density);
        return px == 0 && dip > 0 ? 1 : px;
    }

    public static int dipToPixel2(float dip) {
        return dipToPixel2(APP.getAppContext(), dip);
    }

    public static int sp2px(Context context, float sp) {
        return Math.round(sp * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public static void setContentDesc(View view, String desc) {
        if (view != null) {
            view.setContentDescription(desc);
        }
    }

    /** A rounded rectangle filled with the fill colour, with a stroke of the stroke colour. */
    public static GradientDrawable getShapeRoundBg(int strokeWidth, int strokeColor, int radius, int fillColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radius);
        drawable.setStroke(strokeWidth, strokeColor);
        drawable.setColor(fillColor);
        return drawable;
    }

    /** As above, each corner with its own radii (x, y from the top left, clockwise). */
    public static GradientDrawable getShapeRoundBg(int strokeWidth, int strokeColor, float[] radii, int fillColor) {
        GradientDrawable drawable = getShapeRoundBg(strokeWidth, strokeColor, 0, fillColor);
        drawable.setCornerRadii(radii);
        return drawable;
    }

    /** The colour with the given opacity (0..1) in place of its own. */
    public static int getAlphaColor(float alpha, int color) {
        return (Math.round(alpha * 255) << 24) | (color & 0x00FFFFFF);
    }

    /** The average of the bitmap's pixels' colours, opaque. */
    public static int getAverageColor(android.graphics.Bitmap bitmap) {
        long r = 0, g = 0, b = 0;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pixel : pixels) {
            r += (pixel >> 16) & 0xFF;
            g += (pixel >> 8) & 0xFF;
            b += pixel & 0xFF;
        }
        int n = Math.max(pixels.length, 1);
        return 0xFF000000 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
    }

    /** The LAB colour with its lightness kept within 0..100. */
    public static double[] upperLuminanceColor(double[] lab) {
        return new double[]{Math.max(0, Math.min(100, lab[0])), lab[1], lab[2]};
    }

    /**
     * Whether the pay and promotion parts of the app stay hidden (a setting, off by default).
     */
    public static boolean needGone() {
        return com.torbedor.iReader.DB.SPHelper.getInstance().getBoolean("need_gone", false);
    }

    /** Today as yyyyMMdd, e.g. 20240131. */
    public static int getCurrDate() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        return c.get(java.util.Calendar.YEAR) * 10000 + (c.get(java.util.Calendar.MONTH) + 1) * 100
                + c.get(java.util.Calendar.DAY_OF_MONTH);
    }

    /** Whether the date (yyyyMMdd, as getCurrDate gives it) is today. */
    public static boolean isToday(int date) {
        return date == getCurrDate();
    }

    /** The small icon of the app's notifications. */
    public static int getNotificationIconId() {
        return com.vellelor.cata.akmh.R.mipmap.icon;
    }

    /** DES (ECB, PKCS5 padding) decryption with the key's first 8 bytes; null on failure. */
    public static byte[] desDecrypt(byte[] data, String key) {
        try {
            byte[] keyBytes = java.util.Arrays.copyOf(key.getBytes("UTF-8"), 8);
            javax.crypto.SecretKey secret = javax.crypto.SecretKeyFactory.getInstance("DES")
                    .generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes));
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secret);
            return cipher.doFinal(data);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    /**
     * A file provider link whose path is the file's own path after the provider's first segment
     * ("content://auth/root/storage/a.txt" gives "/storage/a.txt"); "" when that file is absent.
     */
    public static String parseUriByFileProviderRoot(android.net.Uri uri) {
        String path = parseInternalPath(uri);
        return path.length() > 0 && new java.io.File(path).exists() ? path : "";
    }

    /** The path of a link into the app's own storage: its path after the provider's first segment. */
    public static String parseInternalPath(android.net.Uri uri) {
        java.util.List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) {
            return "";
        }
        StringBuilder path = new StringBuilder();
        for (String segment : segments.subList(1, segments.size())) {
            path.append('/').append(segment);
        }
        return path.toString();
    }

    /** The file path that the link's provider gives in its "_data" column; "" when it gives none. */
    public static String parseUriFile(android.content.Context context, android.net.Uri uri) {
        android.database.Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                return path == null ? "" : path;
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * Copies the content behind the link into the folder, under the name its provider shows (or
     * the link's last segment), and returns the copy's path; "" when it can't be read.
     */
    public static String parseAndCopyUriFile(android.content.Context context, android.net.Uri uri, String dir) {
        String name = null;
        android.database.Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (name == null || name.length() == 0) {
            name = uri.getLastPathSegment();
        }
        if (name == null || name.length() == 0) {
            return "";
        }
        // Only the name's last part is kept, so a shown name can't point outside the folder.
        name = new java.io.File(name).getName();
        try {
            java.io.InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return "";
            }
            String path = dir + name;
            return FILE.copy(in, path) >= 0 ? path : "";
        } catch (Exception e) {
            LOG.e(e);
            return "";
        }
    }

    public static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e) {
            }
        }
    }

    /** True when the text is an HTML page rather than data. */
    public static boolean isHtmlSource(String text) {
        if (text == null) {
            return false;
        }
        String head = text.trim().toLowerCase(java.util.Locale.US);
        return head.startsWith("<!doctype html") || head.startsWith("<html") || head.contains("<html");
    }

    /** The name with the characters a file name can't hold replaced by '_'. */
    public static String getLegalFileName(String name) {
        return name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\r\\n]", "_");
    }

    public static String getTimeFormatStr(java.util.Date date, String pattern) {
        return new java.text.SimpleDateFormat(pattern, java.util.Locale.US).format(date);
    }

    /** The server's clock less the phone's, from the last response's Date header. */
    public static volatile Long serverTimeOffset;

    /** The text URL-encoded (UTF-8); "" for null. */
    public static String urlEncode(String text) {
        try {
            return text == null ? "" : java.net.URLEncoder.encode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * "k=v&k=v" in the map's order; values go in as given (callers encode what needs it).
     */
    public static String getUrledParamStr(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
        }
        return sb.toString();
    }

    /** The parameters as "k=v&...", the value of encodedKey URL-encoded. */
    public static String getUrledParamStr(Map<String, String> params, String encodedKey) {
        Map<String, String> urled = new java.util.LinkedHashMap<>(params);
        String value = urled.get(encodedKey);
        if (value != null) {
            try {
                urled.put(encodedKey, java.net.URLEncoder.encode(value, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return getUrledParamStr(urled);
    }

    /**
     * Takes the server's time from response headers (a map with lower-case names): its clock in
     * milliseconds ("x-server-time") when it sends one, else the "date" header.
     */
    public static void setServerTimeFromHeader(Object headers) {
        if (!(headers instanceof Map)) {
            return;
        }
        Object millis = ((Map<?, ?>) headers).get("x-server-time");
        if (millis != null && String.valueOf(millis).matches("\\d+")) {
            serverTimeOffset = Long.parseLong(String.valueOf(millis)) - System.currentTimeMillis();
            return;
        }
        Object date = ((Map<?, ?>) headers).get("date");
        if (date == null) {
            return;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            serverTimeOffset = format.parse(String.valueOf(date)).getTime() - System.currentTimeMillis();
        } catch (ParseException e) {
            LOG.E("Util", "bad date header " + date);
        }
    }

    /** The server's time in milliseconds when a response has told it, else the phone's. */
    public static long getServerTimeOrPhoneTime() {
        Long offset = serverTimeOffset;
        return System.currentTimeMillis() + (offset == null ? 0 : offset);
    }

    /** Dims images for night reading. */
    public static ColorFilter getNightModeColorFilter() {
        return new PorterDuffColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
    }

    /** Adds the parameters ("k=v&k=v") to the address. */
    public static String pinUrlParam(String url, String params) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        return url + (url.contains("?") ? (url.endsWith("?") || url.endsWith("&") ? "" : "&") : "?") + params;
    }

    /** The signed-in user's reading time today in seconds, as task.db keeps it. */
    public static long getTodayReadingTime() {
        String user = com.torbedor.iReader.account.Account.getInstance().getUserName();
        String today = getTimeFormatStr(new java.util.Date(), "yyyy-MM-dd");
        return app.readtime.ReadTimeDbAdapter.getInstance().getAccumulateDuration(user, today);
    }

    /** The installed package of that name, or null. */
    public static android.content.pm.PackageInfo getPackageInfoByPackageName(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            return null;
        }
    }

    /** The stream's text as UTF-8; the caller closes the stream. */
    public static String readString(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    public static void clickEvent(com.torbedor.iReader.Platform.Collection.behavior.EventMapData data) {
        com.torbedor.iReader.Platform.Collection.behavior.BEvent.event("click", data.toString());
    }

    public static void showEvent(com.torbedor.iReader.Platform.Collection.behavior.EventMapData data) {
        com.torbedor.iReader.Platform.Collection.behavior.BEvent.event("show", data.toString());
    }

    /** True for a second tap within the quick-click window of the last. */
    public static boolean inQuickClick() {
        return com.torbedor.iReader.plugin.PluginRely.inQuickClick();
    }

    /** A count as shown: as it is below 10000, else in tens of thousands with one decimal ("1.2w"). */
    public static String getFormatNum(int num) {
        if (num < 10000) {
            return String.valueOf(Math.max(num, 0));
        }
        return String.format(java.util.Locale.US, "%.1fw", num / 10000f);
    }

    /** The milliseconds since the time, none for a time still to come. */
    public static long getTimePassed(long time) {
        return Math.max(System.currentTimeMillis() - time, 0);
    }

    /** A time as a list shows it: the hour and minute within a day of now, else the date. */
    public static String getTimeString(long passed, long time) {
        String pattern = passed < 24 * 60 * 60 * 1000L ? "HH:mm" : "yyyy-MM-dd";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new java.util.Date(time));
    }

    /** The filter that darkens an image in night mode. */
    public static int getNightShadowColor() {
        return 0x80000000;
    }

    /** The book's name without the quotation marks around it. */
    public static String getClearBookName(String name) {
        return name == null ? "" : name.replaceAll("^[\"\u300a\u201c]+|[\"\u300b\u201d]+$", "");
    }

    /** The colour as the reader shows it: at half its brightness in night mode, else as it is. */
    public static int getNightColor(int color) {
        if (!com.torbedor.iReader.read.Config.ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            return color;
        }
        return (color & 0xff000000) | ((color >> 1) & 0x007f7f7f);
    }

    /* The comic reader's calls (comicui). */

    public static long lastQuickClickTime;

    /** True for a second click within {@code millis} of the last. */
    public static boolean inQuickClick(long millis) {
        long now = android.os.SystemClock.elapsedRealtime();
        boolean quick = now - lastQuickClickTime < millis;
        lastQuickClickTime = now;
        return quick;
    }

    public static boolean isVivoPhone() {
        return "vivo".equalsIgnoreCase(android.os.Build.MANUFACTURER);
    }

    /** The number the text holds, or 0. */
    public static int getIntValue(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** Turns the reader's eye-care (a warm filter) on or off and stores it. */
    public static void changeProtectEyesMIUILocal(boolean on) {
        com.torbedor.iReader.read.Config.ConfigMgr.getInstance().getReadConfig()
                .changeSwitch(com.torbedor.iReader.read.Config.ReadConfig.KEY_PROTECT_EYES, on);
    }

    /** The parameters as "k=v&..." in key order, values URL-encoded. */
    public static String getSortedParamStr(Map<String, String> params) {
        return getUrledParamStr(new java.util.TreeMap<>(params));
    }

    /** Runs the task for a signed-in user; anyone else is sent to log in first, and it runs once they have. */
    public static void checkLoginOrExecute(android.app.Activity activity, Runnable task) {
        login.LoginHelper.login(activity, task);
    }

    /** An alert's own content view keeps a margin at its sides. */
    public static void applyAlertDialogCenterMargin(android.view.ViewGroup view) {
        int margin = dipToPixel2(20);
        view.setPadding(margin, view.getPaddingTop(), margin, view.getPaddingBottom());
    }

    /** Turns the app's accessibility manager off, so that a web view runs no accessibility script. */
    public static void disableAccessibility(android.content.Context context) {
        android.view.accessibility.AccessibilityManager manager = (android.view.accessibility.AccessibilityManager)
                context.getSystemService(android.content.Context.ACCESSIBILITY_SERVICE);
        if (manager == null || !manager.isEnabled()) {
            return;
        }
        try {
            java.lang.reflect.Method setState = manager.getClass().getDeclaredMethod("setState", int.class);
            setState.setAccessible(true);
            setState.invoke(manager, 0);
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
