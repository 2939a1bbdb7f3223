/*
 * Reads a string from the private "dfp" shared preferences, giving "" when the key is missing.
 */
package dfpstore;

import android.content.Context;

/** The fingerprint's preferences ("dfp"). */
public class PrefReader {
    public static final String PREFS = "dfp";

    public static String getString(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }
}
