/*
 * Holds the shared device fingerprint state and resolves the fingerprint id off the caller's
 * thread. startRequest stores the context, callback and refresh flag, then starts a DfpInitTask
 * thread that reaches back through the static accessors into requestDfp. requestDfp collects
 * environment data, fills dfpId from the cache sources, asks DfpIdProvider for a token, and
 * reports the outcome through the callback. Fields written by the caller are read by the worker
 * thread.
 */
package ad.dfp;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.yxcorp.kuaishou.addfp.android.Orange;

import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

import dfputil.CommonUtils;
import dfputil.ExceptionLogger;
import dfputil.PermissionHelper;

import dfpenv.EnvCollector;

import dfpstore.DfpIdProvider;
import dfpstore.KeyValueStore;
import dfpstore.PrefReader;
import dfpstore.StorageChecker;

public class DfpManager {
    public Context context;
    public String packageName = "";
    public String dfpId = "";
    public String token = "";
    public boolean forceRefresh = false;
    public DfpCallback callback;

    public static String defaultPrefix = "KWE_NS";
    public static int cachedVersion = -1;

    public DfpManager() {}

    /**
     * The task argument is ignored; this form lets DfpManagerHolder call new DfpManager(null).
     */
    public DfpManager(DfpInitTask task) {
        this();
    }

    public static DfpManager getInstance() {
        return DfpManagerHolder.getInstance();
    }

    /**
     * All parameters are ignored: it returns dfpId only after a request has filled it, and null
     * while it is empty.
     */
    public String getDfpId(Context ctx, String prefix, boolean sensitive) {
        if (!TextUtils.isEmpty(dfpId)) {
            return dfpId;
        }
        return null;
    }

    private void initEnvironment(Context ctx) {
        try {
            EnvCollector.getInstance().collect(ctx);
        } catch (Throwable t) {
            ExceptionLogger.logException(t);
        }
    }

    private void requestDfp(DfpCallback cb) {
        try {
            StorageChecker checker = new StorageChecker(context);
            boolean highStorage = checker.checkStorage();

            initEnvironment(context);
            loadCachedDfp(highStorage);

            // The last argument is true exactly when no cached id was loaded above.
            token = DfpIdProvider.getInstance().fetchDfpId(context, cb, forceRefresh, TextUtils.isEmpty(dfpId));

            if (cb == null) return;

            // A cached id gives success. Otherwise an empty or "KWE"-prefixed token gives failure
            // -2, except exactly "KWE_PE", which sends no callback at all, while any other token
            // gives success with an empty id. For example, token "KWE_X" fails with -2.
            if (!TextUtils.isEmpty(dfpId)) {
                cb.onSuccess(dfpId, token);
            } else if (TextUtils.isEmpty(token) || token.startsWith("KWE")) {
                if (TextUtils.isEmpty(token) || !token.equals("KWE_PE")) {
                    cb.onFailure(-2, "need check");
                }
            } else {
                cb.onSuccess(dfpId, token);
            }
        } catch (Throwable t) {
            // Any error reports -1 with its stack trace; if that callback throws too, the original
            // error is logged.
            try {
                if (cb != null) {
                    cb.onFailure(-1, CommonUtils.stackTraceOf(t));
                }
            } catch (Throwable e) {
                ExceptionLogger.logException(t);
            }
        }
    }

    /**
     * Lookup order: "cache_e" in the key-value cache map, then the preference entry, then the
     * external entry. The first non-empty value wins, and the parameter is not read.
     */
    private void loadCachedDfp(boolean externalStorage) {
        try {
            Pair cache = KeyValueStore.getInstance(context).getCache();
            if (cache != null && cache.second != null) {
                String cached = (String) ((ConcurrentHashMap) cache.second).get("cache_e");
                if (!TextUtils.isEmpty(cached)) {
                    dfpId = cached;
                }
            }

            if (!TextUtils.isEmpty(dfpId)) return;

            String prefCache = null;
            try {
                // API 29 and later skip the preference source entirely.
                if (Build.VERSION.SDK_INT < 29) {
                    prefCache = PrefReader.getString(context, "k_w_o_d_out_dtt");
                }

                String extCache = "";
                if (TextUtils.isEmpty(prefCache)) {
                    PermissionHelper.init();
                    // The external source is read only when the preference value is empty and both
                    // storage permissions are granted.
                    if (CommonUtils.hasPermissions(context,
                        new String[] {"android.permission.READ_EXTERNAL_STORAGE",
                                      "android.permission.WRITE_EXTERNAL_STORAGE"})) {
                        extCache = KeyValueStore.getInstance(context).readEncoded("Lm91a2R0ZnQ=");
                    }
                }

                if (TextUtils.isEmpty(prefCache) && TextUtils.isEmpty(extCache)) return;

                LinkedHashMap map = KeyValueStore.getInstance(context).parseMap(prefCache);
                if (map == null || map.size() == 0) {
                    // The external map is parsed only if the preference map is null or empty; the
                    // id sits under the provider's key.
                    map = KeyValueStore.getInstance(context).parseMap(extCache);
                }
                if (map != null && map.size() > 0) {
                    String val = (String) map.get(DfpIdProvider.getInstance().getKey());
                    if (!TextUtils.isEmpty(val)) {
                        dfpId = val;
                    }
                }
            } catch (Throwable t) {
                ExceptionLogger.logException(t);
            }
        } catch (Throwable t) {
            ExceptionLogger.logException(t);
        }
    }

    /**
     * Returns at once; the result arrives later on the "adsence-dfp" thread. Only a failure to
     * create or start that thread reports -1 synchronously.
     */
    public void startRequest(Context ctx, boolean hasPermission, DfpCallback cb) {
        try {
            this.callback = cb;
            this.context = ctx;
            this.forceRefresh = hasPermission;

            Thread initThread = new Thread(new DfpInitTask(this));
            initThread.setName("adsence-dfp");
            initThread.start();
        } catch (Throwable t) {
            String stack = CommonUtils.stackTraceOf(t);
            if (cb != null) {
                cb.onFailure(-1, stack);
            }
        }
    }

    public boolean storeDfpKey(Context ctx, String key) {
        // Accepts only keys starting with "DFP" and exactly 64 (0x40) characters long, e.g. "DFP"
        // plus 61 more; the key is stored with an empty value.
        if (TextUtils.isEmpty(key) || !key.startsWith("DFP") || key.length() != 0x40)
            return false;
        KeyValueStore.getInstance(ctx).put(key, "");
        return true;
    }

    public static String encrypt(Context ctx, String input) {
        // Uses the platform default charset; a null input throws before the call.
        return Orange.OooO00o().OooO0O0(ctx, input.getBytes(), 20);
    }

    /**
     * Static accessors used by DfpInitTask to read and write this instance's state.
     */
    public static Context getContext(DfpManager m) { return m.context; }
    public static DfpCallback getCallback(DfpManager m) { return m.callback; }
    public static String getPackageName(DfpManager m) { return m.packageName; }
    public static String setPackageName(DfpManager m, String s) {
        m.packageName = s;
        return s;
    }
    /**
     * Runs requestDfp synchronously on the calling thread.
     */
    public static void dispatchRequest(DfpManager m, DfpCallback cb) {
        m.requestDfp(cb);
    }
}
