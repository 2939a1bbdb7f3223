package dfpenv;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.security.MessageDigest;

import dfpstore.DfpIdProvider;
import dfpstore.KeyValueStore;

import util.CacheFileHelper;

/**
 * Collects the device's environment (maker, model, build, screen, Android id while the privacy
 * terms allow it) and makes the fingerprint id from it: the SHA-256 of those values in hex. The
 * id is kept once made ("cache_e" in the KeyValueStore).
 */
public class EnvCollector {
    public static final EnvCollector INSTANCE = new EnvCollector();

    public static EnvCollector getInstance() {
        return INSTANCE;
    }

    public void collect(Context context) throws Exception {
        KeyValueStore store = KeyValueStore.getInstance(context);
        if (store.getCache().second.containsKey(DfpIdProvider.CACHE_ID)) {
            return;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        String env = Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.MODEL + "|" + Build.DEVICE
                + "|" + Build.VERSION.SDK_INT + "|" + metrics.widthPixels + "x" + metrics.heightPixels
                + "|" + CacheFileHelper.getAndroidId(context) + "|" + context.getPackageName();
        StringBuilder id = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(env.getBytes("UTF-8"))) {
            id.append(String.format("%02x", b));
        }
        store.put(DfpIdProvider.CACHE_ID, id.toString());
    }
}
