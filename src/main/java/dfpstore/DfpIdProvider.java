package dfpstore;

import android.content.Context;
import android.text.TextUtils;

import java.security.MessageDigest;

import ad.dfp.DfpCallback;
import ad.dfp.DfpManager;

/**
 * Hands out the device fingerprint's token. The fingerprint id itself is made by EnvCollector and
 * kept in the KeyValueStore ("cache_e"); it is also stored under this package's key, which the
 * stores that the manager reads are keyed by.
 */
public class DfpIdProvider {
    public static final String CACHE_ID = "cache_e";
    /** The token when no fingerprint could be made; the manager reports it as a failure. */
    public static final String TOKEN_NO_ID = "KWE_NI";
    public static final String KEY_PREFIX = "DFP";
    public static final int KEY_LENGTH = 64;

    public static final DfpIdProvider INSTANCE = new DfpIdProvider();
    public String packageName = "";

    public static DfpIdProvider getInstance() {
        return INSTANCE;
    }

    public void load(String packageName) {
        this.packageName = packageName == null ? "" : packageName;
    }

    /** "DFP" and the start of the package name's SHA-256 in hex: 64 characters. */
    public String getKey() {
        try {
            StringBuilder key = new StringBuilder(KEY_PREFIX);
            for (byte b : MessageDigest.getInstance("SHA-256").digest(packageName.getBytes("UTF-8"))) {
                key.append(String.format("%02x", b));
            }
            return key.substring(0, KEY_LENGTH);
        } catch (Exception e) {
            return KEY_PREFIX;
        }
    }

    /**
     * The token of the fingerprint id: its id as the fingerprint SDK encrypts it. Where the
     * manager had no cached id, or a refresh is asked for, the id is stored under the key again.
     */
    public String fetchDfpId(Context context, DfpCallback callback, boolean forceRefresh, boolean noCachedId) {
        KeyValueStore store = KeyValueStore.getInstance(context);
        String id = store.getCache().second.get(CACHE_ID);
        if (TextUtils.isEmpty(id)) {
            return TOKEN_NO_ID;
        }
        if (noCachedId || forceRefresh) {
            store.put(getKey(), id);
        }
        return DfpManager.encrypt(context, id);
    }
}
