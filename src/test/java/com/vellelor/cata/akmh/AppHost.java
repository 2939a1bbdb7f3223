package com.vellelor.cata.akmh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.task.TaskMgr;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import com.google.zxing.common.BitMatrix;
import com.torbedor.iReader.thirdplatform.barcode.ui.CaptureActivity;
import barcode.CameraManager;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.config.TrackerCore;
import app.delayed.DelayedRunnableManager;
import common.PageTracker;
import app.readtime.PrefHelper;
import app.readtime.ReadTimeDbAdapter;
import app.readtime.TaskDbHelper;
import app.shelf.FreeLimitManager;
import app.shelf.PriceRemindManager;
import network.RequestBuilder;
import privacy.LoginFeatureSwitch;

import app.tnc2.TncManager;
import app.tnc2.TncSettings;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, as the system does it on a device: starts the launcher's
 * activity, runs the main looper, starts each activity that the app asks for, and shows the
 * system's permission answer. It creates no app class itself.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Activity> activities = new ArrayList<>();
    public final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /** The user's answer to a permission request. */
    public boolean grantPermissions = true;

    /**
     * Each test gets a new Application in the same class loader; the app's singletons that hold
     * the last one's settings and state are dropped, as a new process would have them.
     */
    public AppHost() {
        SPHelper.instance = null;
        SPHelperTemp.instance = null;
        APP.inited = false;
        APP.currActivity = null;
        APP.adManagerInited = false;
        ActivityBookShelf.isRunning = false;
        LoginFeatureSwitch.dialogType = 0;
        LoginFeatureSwitch.dialogHandled = false;
        DelayedRunnableManager.instance = null;
        MainTabConfig.normalModeTabs = null;
        MainTabConfig.freeModeTabs = null;
        MainTabConfig.selectedTab = MainTabConfig.NO_SELECTION;
        PageTracker.currentPage = 0;
        PageTracker.lastPage = 0;
        PrefHelper.instance = null;
        if (ReadTimeDbAdapter.instance != null) {
            ReadTimeDbAdapter.instance.close();
        }
        if (TaskDbHelper.instance != null) {
            TaskDbHelper.instance.close();
            TaskDbHelper.instance = null;
        }
        TaskMgr.sInstance = new TaskMgr();
        Account.getInstance().userName = "";
        Account.getInstance().sessionKey = "";
        Account.getInstance().userId = "";
        Account.getInstance().nickName = "";
        Account.getInstance().avatar = "";
        Account.getInstance().phone = "";
        Account.getInstance().changeCallbacks.clear();
        com.torbedor.iReader.idea.ActionManager.receivers.clear();
        com.torbedor.iReader.idea.ActionManager.filters.clear();
        login.LoginHelper.loginVisible = false;
        push2.RedPointManager.instance.unreadCount = 0;
        ShelfSingletons.reset();
        Account.loginListeners.clear();
        APP.currHandler = null;
        Util.serverTimeOffset = null;
        FreeLimitManager.instance = null;
        PriceRemindManager.instance = null;
        PluginRely.lastClickTime = -PluginRely.QUICK_CLICK_MILLIS;
        Util.lastQuickClickTime = -3600000L;
        for (java.io.File cached : new java.io.File(http.diskcache.CacheConfig.getInstance().getCacheDir()).listFiles()) {
            cached.delete();
        }
        RequestBuilder.CACHE.clear();
        VolleyLoader.getInstance().getImageLoader().onLowMemory();
        adcache.AdCacheManager.instance = null;
        dfpstore.KeyValueStore.instance = null;
        ad.dfp.DfpManager.getInstance().dfpId = "";
        TncManager.instance = null;
        TncSettings.instance = null;
        // The last run's tracker threads end with it, as its process would.
        if (TrackerCore.instance != null && TrackerCore.instance.workerHandler != null) {
            TrackerCore.instance.workerHandler.getLooper().quit();
        }
        if (TrackerCore.instance != null && TrackerCore.instance.netHandler != null) {
            TrackerCore.instance.netHandler.getLooper().quit();
        }
        TrackerCore.instance = null;
    }

    /** The launcher's intent, read from the manifest, with an optional data link. */
    public Intent launcherIntent() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            controller.windowFocusChanged(true);
            activities.add(controller.get());
            controllers.add(controller);
            shadowOf(Looper.getMainLooper()).idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the scanner screen and gives its preview its surface, as the system does. */
    public Activity startScanner() {
        Activity capture = start(new Intent(app, CaptureActivity.class));
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf((SurfaceView) capture.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceCreated(surface);
            callback.surfaceChanged(surface, PixelFormat.RGBA_8888, 480, 800);
        }
        run(300);
        return capture;
    }

    /** The camera sees the code: a frame's luminance plane, its set modules dark. */
    public static void showCode(BitMatrix code) {
        byte[] frame = new byte[code.getWidth() * code.getHeight()];
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                frame[y * code.getWidth() + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        CameraManager.get().onPreviewFrame(frame, code.getWidth(), code.getHeight());
    }

    public Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) {
                return activities.get(i);
            }
        }
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /**
     * The back key on the current activity; once it finished, the one below comes back to the
     * front, as the system brings it (stopped while covered, Robolectric leaves it resumed), and
     * the finished one is destroyed.
     */
    public void back() {
        Activity top = current();
        top.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        leave(top);
    }

    /** An activity that finished leaves: the one below comes back to the front, as in back(). */
    public void leave(Activity top) {
        ActivityController<? extends Activity> finished = controllerOf(top);
        if (top.isFinishing() && current() != top && finished != null) {
            controllerOf(current()).pause().stop().restart().start().resume();
            controllers.remove(finished);
            finished.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : controllers) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        return null;
    }

    /**
     * Runs the main looper for the given app time, in steps, while the app's background threads
     * post to it; starts the activities that the app asks for on the way.
     */
    public void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            answerPermissionRequests();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && isAppActivity(next.getComponent())) {
                start(next);
            }
        }
    }

    /** Runs the app for 3 s, then until the home screen shows (at most 20 s more): the start's work runs on worker threads. */
    public void runUntilHome() {
        run(3000);
        long end = System.currentTimeMillis() + 20000;
        while (!(current() instanceof ActivityBookShelf) && System.currentTimeMillis() < end) {
            run(200);
        }
    }

    /** Destroys the activities that have finished, as the system does once they are gone. */
    public void destroyFinished() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(controllers)) {
            if (controller.get().isFinishing()) {
                controllers.remove(controller);
                controller.pause().stop().destroy();
            }
        }
    }

    private boolean isAppActivity(ComponentName component) {
        try {
            app.getPackageManager().getActivityInfo(component, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The user leaves the app (home): each of its screens that shows pauses and stops. */
    public void background() {
        for (ActivityController<? extends Activity> controller : controllers) {
            if (!controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop();
            }
        }
    }

    /** The app's own services, created once each, as the system keeps them. */
    public final java.util.Map<String, android.app.Service> services = new java.util.HashMap<>();

    /** Runs each of the app's own services that the app has started since, as the system does. */
    public void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                continue;
            }
            try {
                android.app.Service service = services.get(component.getClassName());
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(android.app.Service.class), intent).create().get();
                    services.put(component.getClassName(), service);
                }
                service.onStartCommand(intent, 0, services.size());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The system's permission screen: the user allows, or denies, all that was asked. */
    public void answerPermissionRequests() {
        for (int a = activities.size() - 1; a >= 0; a--) {
            Activity activity = activities.get(a);
            if (activity.isFinishing()) {
                continue;
            }
            Intent request = shadowOf(activity).peekNextStartedActivityForResult() == null ? null
                    : shadowOf(activity).peekNextStartedActivityForResult().intent;
            if (request == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction())) {
                continue;
            }
            shadowOf(activity).getNextStartedActivityForResult();
            String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                if (grantPermissions) {
                    shadowOf(app).grantPermissions(names[i]);
                }
                results[i] = grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            Intent answer = new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        }
    }

    /** The dialog on top, if one shows. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps the dialog's confirm (or cancel) button. */
    public void tap(boolean confirm) {
        AlertDialog dialog = (AlertDialog) dialog();
        dialog.getButton(confirm ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts that show: the current activity's, then the dialog's. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        if (current() != null) {
            collect(current().getWindow().getDecorView(), texts);
        }
        if (dialog() != null) {
            collect(dialog().getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Leaves a plugin package as a download would: a zip at the plugin's download path with the
     * manifest (assets/plugin.meta, JSON with ' for ") and empty entries of the given names.
     */
    public static void downloadPlugin(String name, String meta, String... entries) throws java.io.IOException {
        java.io.File zip = new java.io.File(com.torbedor.iReader.plugin.PluginUtil.getZipPath(name));
        zip.getParentFile().mkdirs();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry("assets/plugin.meta"));
            out.write(meta.replace('\'', '"').getBytes("UTF-8"));
            for (String entry : entries) {
                out.putNextEntry(new java.util.zip.ZipEntry(entry));
            }
        }
    }

    /** Draws the current activity's window into a PNG. */
    public void screenshot(String path) throws Exception {
        View decor = current().getWindow().getDecorView();
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/** The shelf's singletons (here, as the field "app" hides the package "app" inside AppHost). */
final class ShelfSingletons {
    static void reset() {
        if (com.torbedor.iReader.DB.DBAdapter.instance != null) {
            com.torbedor.iReader.DB.DBAdapter.instance.close();
        }
        app.shelf.BookShelfManager.instance = null;
        app.bookshelf.BookShelfManager.instance = null;
        app.bookshelf.data.BookShelfManager.instance = null;
        com.torbedor.iReader.read.Config.ConfigMgr.instance = null;
        app.shelf.BookShelfClassManager.instance = null;
        if (app.bookmark.BookmarkDbHelper.instance != null) {
            app.bookmark.BookmarkDbHelper.instance.close();
        }
        app.bookmark.BookmarkDbHelper.instance = null;
        app.shelf.ShortcutHelper.instance = null;
        app.shelf.ShelfDialogManager.instance = null;
        app.uploadicon.AvatarFrameManager.instance = null;
        app.alarm.AlarmLooper.instance = null;
    }
}
