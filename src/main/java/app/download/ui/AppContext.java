/*
 * Static registry for the application Context and the callbacks that set-up hands in. The setters
 * store values and the getters read them back, so set-up has to run its setters before the chain
 * reads. Only context is volatile. The other fields are plain statics without locking, so their
 * values are only seen reliably once set-up has finished.
 */
package app.download.ui;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import app.callback.ByteTransform;
import app.callback.DialogProvider;
import app.callback.DownloadStarter;
import app.callback.JsonSource;
import app.callback.NetworkSender;
import app.callback.PermissionChecker;
import app.callback.PermissionQuery;
import app.callback.ReadyCheck;
import app.callback.TaskStateListener;
import app.download.event.ClickEventConfig;
import app.download.handler.DownloadLogger;
import download.util.DownloadUtils;

/**
 * The download chain's shared registry: the app context and what set-up hands the chain
 * (RequestBuilderImpl's setters); getInstance() reports the chain's exceptions.
 */
public class AppContext {
    /**
     * The single instance only carries reportException. All other state and access is static.
     */
    private static final AppContext INSTANCE = new AppContext();
    /**
     * Volatile, so a context stored on one thread is seen by readers on other threads.
     */
    private static volatile Context context;
    private static ClickEventConfig clickEventConfig;
    private static TaskStateListener taskListener;
    private static NetworkSender networkSender;
    private static PermissionChecker permissionChecker;
    private static JsonSource jsonSource;
    private static DialogProvider dialogProvider;
    private static ByteTransform byteTransform;
    private static ReadyCheck readyCheck;
    private static String appName;
    private static DownloadLogger logger;
    private static DownloadStarter downloadStarter;

    public static AppContext getInstance() {
        return INSTANCE;
    }

    public void reportException(Throwable throwable, String where) {
        // Logs under the tag "AppContext", with where as the message and the throwable's stack
        // trace. Nothing is rethrown.
        Log.e("AppContext", where, throwable);
    }

    public static void initContext(Context ctx) {
        if (ctx != null) {
            // Stores the application context rather than the caller's context, and uses ctx itself
            // only when that is null. A null ctx leaves any earlier context in place, and a later
            // non-null call replaces it.
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }

    public static void setContext(Context ctx) {
        // Same as initContext, with the same handling of null.
        initContext(ctx);
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isInitialized() {
        // Becomes true once initContext stores a non-null context. Nothing in this class clears
        // it.
        return context != null;
    }

    /** The settings JSON that set-up's JsonSource gives; empty without one. */
    public static JSONObject getConfigJson() {
        // A missing source and a null toJson result both give a new empty JSONObject, so callers
        // can read it without a null check. Anything written into that empty object is not kept.
        JSONObject json = jsonSource == null ? null : jsonSource.toJson();
        return json == null ? new JSONObject() : json;
    }

    public static JSONObject getGlobalConfig() {
        // Has the same behaviour as getConfigJson, including a new empty object on each call when
        // there is no source.
        return getConfigJson();
    }

    public static DownloadStarter getDownloadStarter() {
        // Returns null unless it has been set. Callers must check for null, as they must for the
        // dialog provider, permission checker and task listener.
        return downloadStarter;
    }

    public static DialogProvider getDialogManager() {
        return dialogProvider;
    }

    /** Set-up registers no permission query, so the notification-jump check answers no. */
    public static PermissionQuery getPermissionQuery() {
        return null;
    }

    public static PermissionChecker getPermissionChecker() {
        return permissionChecker;
    }

    public static String getProcessName() {
        // Delegates to DownloadUtils on each call, with nothing cached here.
        return DownloadUtils.processName();
    }

    public static String getAppKey() {
        // The app key is the name given to setAppName, and it is null until that call.
        return appName;
    }

    public static void setAppName(String name) {
        // Each setter replaces the previous value outright, null included.
        appName = name;
    }

    public static void setByteTransform(ByteTransform transform) {
        byteTransform = transform;
    }

    public static void setClickEventConfig(ClickEventConfig config) {
        clickEventConfig = config;
    }

    public static void setDialogProvider(DialogProvider provider) {
        dialogProvider = provider;
    }

    public static void setJsonSource(JsonSource source) {
        jsonSource = source;
    }

    public static void setLogger(DownloadLogger downloadLogger) {
        logger = downloadLogger;
    }

    public static void setNetworkSender(NetworkSender sender) {
        networkSender = sender;
    }

    public static void setPermissionChecker(PermissionChecker checker) {
        permissionChecker = checker;
    }

    public static void setReadyCheck(ReadyCheck check) {
        readyCheck = check;
    }

    public static void setTaskListener(TaskStateListener listener) {
        taskListener = listener;
    }

    public static TaskStateListener getTaskListener() {
        return taskListener;
    }
}
