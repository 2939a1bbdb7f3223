/*
 * Drives the app under Robolectric through an AppHost to check plugin install and loading, the QR
 * scanner's handling of odd frames and addresses, animated image loading, the quick-app router's
 * response callback and pull-to-refresh overscroll. Tests that wait on the app pump the host's
 * looper in short steps until the expected toast, activity or callback result shows up or a
 * 30-second wall-clock limit passes, then assert. The plugin tests share one plugin name, and the
 * load helper installs that plugin from its downloaded zip before asking it to load a main class.
 */
package com.vellelor.cata.akmh;

import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nearme.instant.router.callback.Callback;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.plugin.PlatForm;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.bookshelf.rec.library.PullToRefreshBase;
import com.torbedor.iReader.thirdplatform.barcode.ui.CaptureActivity;
import com.torbedor.iReader.thirdplatform.barcode.ui.ResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import animation.drawable.AnimDrawable;
import app.plugin.PluginBase;
import app.plugin.PluginInstaller;
import animation.image.AnimUtils;
import barcode.CameraManager;
import data.BookIdeaData;
import router.RouterResponseCallback;
import ui.pulltorefresh.OverscrollHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tools: plugins, the scanner's several-QR fallback, and the pieces with no screen of their
 * own (animated images, the quick-app router's response log, the pull-to-refresh overscroll).
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    /**
     * Fresh host per test instance; it owns the started activities, dialogs and the looper that
     * the waiting loops drive.
     */
    private final AppHost host = new AppHost();

    /**
     * Plugin name used for every plugin download, directory and install lookup in this class.
     */
    private static final String PDF = "pluginwebdiff_pdf";

    /**
     * Polls until the latest toast equals the text, advancing the host 100 ms per step and giving
     * up after 30 s of real time. The final assertion makes a timeout fail with the expected and
     * actual texts rather than hang.
     */
    private void runUntilToast(String text) {
        for (long end = System.currentTimeMillis() + 30000; !text.equals(ShadowToast.getTextOfLatestToast())
                && System.currentTimeMillis() < end; ) {
            host.run(100);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPdfWithoutItsPluginPromptsAndConfirmingInstallsTheDownloadedPlugin() throws Exception {
        // A file holding only a PDF header is enough for the app to route it as a PDF.
        File pdf = new File(host.app.getFilesDir(), "manual.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes("UTF-8"));
        // Queues a plugin zip whose manifest names this app's package, so the package check
        // passes, with version 3.
        AppHost.downloadPlugin(PDF, "{'name':'" + PDF + "','mainClass':'com.torbedor.iReader.PDF2.ui.ActivityPDF2','version':3,'packageNames':['com.vellelor.cata.akmh']}");
        // An older install, an apk named 100 and a matching directory, is planted so the end of
        // the test can check that installing the new one removes both.
        File old = new File(PluginUtil.getPlugDir(PDF), "100.apk");
        old.getParentFile().mkdirs();
        old.createNewFile();
        new File(PluginUtil.getPlugDir(PDF), "100").mkdirs();

        // A file manager sends the PDF to the app whose VIEW filter takes it; a new user agrees first.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf");
        // Asks the package manager which activity declares a VIEW filter for this type; the class
        // name then makes the intent explicit for the host.
        android.content.pm.ResolveInfo handler = host.app.getPackageManager().resolveActivity(view, 0);
        assertNotNull("the app takes a PDF", handler);
        host.start(view.setClassName(host.app, handler.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Accepts the privacy dialog; only after that does the app get to the install prompt.
        host.tap(true);
        // Waits up to 30 s in 100 ms steps for the install prompt's text to appear among the
        // visible texts.
        for (long end = System.currentTimeMillis() + 30000; !host.texts().contains(host.app.getString(R.string.install_pdf_plugin))
                && System.currentTimeMillis() < end; ) {
            host.run(100);
        }
        assertTrue(host.texts().contains(host.app.getString(R.string.install_pdf_plugin)));
        // Confirms the install prompt.
        host.tap(true);
        runUntilToast("Plugin installed");

        // The path info names the installed version; the new apk must carry that name and the
        // installed-plugin map must point to it.
        String pathInfo = PluginUtil.getPathInfo(PDF);
        assertTrue(new File(PluginUtil.getPlugDir(PDF), pathInfo + ".apk").isFile());
        assertEquals(pathInfo, PluginManager.getInstalledPlugin().get(PDF));
        assertTrue(PluginManager.isInstall(PDF));
        // The downloaded zip is consumed by the install, and the older apk and its directory are
        // gone.
        assertFalse(new File(PluginUtil.getZipPath(PDF)).exists());
        assertFalse(old.exists());
        assertFalse(new File(PluginUtil.getPlugDir(PDF), "100").exists());
    }

    @Test
    public void withNothingToInstallThePluginIsUnavailable() {
        // No zip was downloaded for the office plugin, so starting it can only end in the
        // unavailable toast.
        com.torbedor.iReader.Entrance.Plugin.startPluginOffice(null);
        runUntilToast("This plugin is not available");
        assertFalse(PluginManager.isInstall(com.torbedor.iReader.Entrance.Plugin.PLUGIN_OFFICE));
    }

    @Test
    public void packagesOfOtherAppsOrOtherCpusAreRefused() throws Exception {
        // Cleared so the assertion below only sees a crash report from this install attempt.
        CrashHandler.lastCustomCrash = null;
        // Manifest lists a different package name, so the install is refused.
        AppHost.downloadPlugin(PDF, "{'name':'" + PDF + "','mainClass':'Main','packageNames':['com.other.reader']}");
        assertFalse(PluginFactory.createPlugin(PDF).installFromZip());
        assertNotNull(CrashHandler.lastCustomCrash);
        // listFiles gives null when the plugin directory does not exist, counted here as zero
        // files left.
        File[] left = new File(PluginUtil.getPlugDir(PDF)).listFiles();
        assertEquals(0, left == null ? 0 : left.length);

        // A native library only for the mips CPU makes the zip unusable on this device, and no
        // path info is recorded.
        AppHost.downloadPlugin(PDF, "{'name':'" + PDF + "','mainClass':'Main'}", "lib/mips/libreader.so");
        assertFalse(PluginFactory.createPlugin(PDF).installFromZip());
        assertNull(PluginUtil.getPathInfo(PDF));

        // The same zip with a library for the CPU the app reports installs.
        AppHost.downloadPlugin(PDF, "{'name':'" + PDF + "','mainClass':'Main'}", "lib/" + PluginUtil.getCpuArchitecture() + "/libreader.so");
        assertTrue(PluginFactory.createPlugin(PDF).installFromZip());
    }

    /**
     * Installs the plugin with the given main class, starts an async load and returns the
     * callback's outcome: the loaded class name or a fixed word for each failure. onLoadStart and
     * onLoadFail leave the holder empty, so in those cases the loop runs to its 30 s limit and
     * null is returned.
     */
    private String load(String mainClass) throws Exception {
        AppHost.downloadPlugin(PDF, "{'name':'" + PDF + "','mainClass':'" + mainClass + "'}");
        PluginInstaller plugin = PluginFactory.createPlugin(PDF);
        assertTrue(plugin.installFromZip());
        // One-element array so the anonymous callback can hand a value back to this method.
        final String[] result = new String[1];
        plugin.loadAsync(new PlatForm(PDF), new PluginBase.LoadCallback() {
            public void onLoadStart() {
            }

            public void onLoaded(Class stub) {
                result[0] = stub.getName();
            }

            public void onLoadFail() {
            }

            public void onNotInstalled() {
                result[0] = "not installed";
            }

            public void onNotLoadable() {
                result[0] = "not loadable";
            }

            public void onClassNotFound() {
                result[0] = "class not found";
            }
        });
        // Advances the host 50 ms per step until a callback has filled the holder.
        for (long end = System.currentTimeMillis() + 30000; result[0] == null && System.currentTimeMillis() < end; ) {
            host.run(50);
        }
        return result[0];
    }

    @Test
    public void aLoadedPluginGivesItsMainClassOrClassNotFound() throws Exception {
        // An existing class loads under its own name; a name that no class has gives the
        // class-not-found outcome.
        assertEquals("com.torbedor.iReader.app.APP", load("com.torbedor.iReader.app.APP"));
        assertEquals("class not found", load("com.torbedor.iReader.NoSuchMain"));
    }

    @Test
    public void aFrameWithTwoQrCodesStillGivesACode() throws Exception {
        host.startScanner();
        // Two codes side by side, which zxing's single reader finds no code in.
        int size = 200;
        // Two 200-pixel codes plus a 10-pixel white gap: 410 pixels wide, 200 high, so the frame
        // has 410 × 200 = 82000 bytes.
        int width = size * 2 + 10;
        BitMatrix left = new QRCodeWriter().encode("first of two codes", BarcodeFormat.QR_CODE, size, size);
        BitMatrix right = new QRCodeWriter().encode("second of two codes", BarcodeFormat.QR_CODE, size, size);
        byte[] frame = new byte[width * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < width; x++) {
                // Columns 0 to 199 come from the left code, 200 to 209 are the gap, and from 210
                // on the right code is read at x − 210.
                boolean black = x < size ? left.get(x, y) : x >= size + 10 && right.get(x - size - 10, y);
                // One luminance byte per pixel: 0 for a black module, 255 for white.
                frame[y * width + x] = black ? 0 : (byte) 255;
            }
        }

        // Feeds the frame straight to the camera manager as if the preview had delivered it.
        CameraManager.get().onPreviewFrame(frame, width, size);
        for (long end = System.currentTimeMillis() + 30000; !(host.current() instanceof ResultActivity)
                && System.currentTimeMillis() < end; ) {
            host.run(200);
        }

        assertTrue(host.current() instanceof ResultActivity);
        // Either code is accepted, since which of the two is decoded is not fixed.
        assertTrue(host.texts().contains("first of two codes") || host.texts().contains("second of two codes"));
    }

    @Test
    public void aWifiTransferAddressNeedsStorageFirst() throws Exception {
        // Camera is granted so the scanner opens; the host then refuses further permission
        // requests, which leaves storage denied.
        shadowOf(host.app).grantPermissions(android.Manifest.permission.CAMERA);
        host.grantPermissions = false;
        host.startScanner();
        // The code holds a local-network HTTP address, which the scanner treats as a wifi transfer
        // that needs storage.
        AppHost.showCode(new QRCodeWriter().encode("http://192.168.1.5:8080/", BarcodeFormat.QR_CODE, 300, 300));

        runUntilToast(host.app.getString(R.string.permission_denied));
        // The denial keeps the user on the scanner.
        assertTrue(host.current() instanceof CaptureActivity);
    }

    @Test
    public void aGifResourceShowsAndAFileThatIsNoImageIsRefused() throws Exception {
        ImageView view = new ImageView(host.app);
        // The sample raw resource is decoded into an AnimDrawable; the test expects its width to
        // be 16.
        assertTrue(AnimUtils.setResource(view, true, R.raw.tools_anim_sample));
        assertTrue(view.getDrawable() instanceof AnimDrawable);
        assertEquals(16, view.getDrawable().getIntrinsicWidth());

        // A text file given a gif suffix, to show the suffix alone does not make it an image.
        File text = File.createTempFile("notes", ".gif");
        Files.write(text.toPath(), "no picture here".getBytes("UTF-8"));
        assertFalse(AnimUtils.setImageUri(new ImageView(host.app), Uri.fromFile(text)));
        // A path that does not exist is refused the same way.
        assertFalse(AnimUtils.setImageUri(new ImageView(host.app), Uri.fromFile(new File(text.getPath() + ".missing"))));
    }

    @Test
    public void aFailedQuickAppResponseIsCountedAndForwardedOnce() {
        final List<Map<String, String>> stats = new ArrayList<>();
        // Collects every stat the singleton reports while the two responses are handled.
        BookIdeaData.getInstance().setStatListener(new BookIdeaData.StatListener() {
            @Override
            public void onStat(Map<String, String> stat) {
                stats.add(stat);
            }
        });
        final List<Callback.Response> forwarded = new ArrayList<>();
        RouterResponseCallback callback = new RouterResponseCallback();
        callback.setDelegate(new Callback() {
            @Override
            public void onResponse(Response response) {
                forwarded.add(response);
            }
        });

        // Code 1 is passed on to the delegate and counted nowhere; code -3 is counted with its
        // message and not passed on, giving one stat and one forwarded response.
        callback.onResponse(new Callback.Response(1, "ok"));
        callback.onResponse(new Callback.Response(-3, "app not installed"));
        // The listener is cleared because it lives on a singleton and would otherwise keep
        // collecting in later tests.
        BookIdeaData.getInstance().setStatListener(null);

        assertEquals(1, stats.size());
        assertEquals("app not installed", stats.get(0).get("failMsg"));
        assertEquals(1, forwarded.size());
        assertEquals(1, forwarded.get(0).getCode());
    }

    @Test
    public void aFlingPastTheTopShowsTheHeaderUntilBackInRange() {
        PullToRefreshBase<ScrollView> refreshView = new PullToRefreshBase<>(host.app, new ScrollView(host.app));

        // A -30 delta applied at scroll 5 gives -25, past the top with no touch, so the view
        // enters OVERSCROLLING and the test expects that value.
        OverscrollHelper.overScrollBy(refreshView, 0, 0, -30, 5, 0, false);
        assertEquals(PullToRefreshBase.State.OVERSCROLLING, refreshView.getState());
        assertEquals(-25, refreshView.getScrollY());

        // A touch does not move the header; it only ends the overscroll.
        OverscrollHelper.overScrollBy(refreshView, 0, 0, 10, 0, 0, true);
        assertEquals(PullToRefreshBase.State.RESET, refreshView.getState());
        assertEquals(0, refreshView.getScrollY());

        // From 0, -30 overscrolls again; the next call starts at -10 with +10 and lands at 0, back
        // in range, so the state resets.
        OverscrollHelper.overScrollBy(refreshView, 0, 0, -30, 0, 0, false);
        OverscrollHelper.overScrollBy(refreshView, 0, 0, 10, -10, 0, false);
        assertEquals(PullToRefreshBase.State.RESET, refreshView.getState());
        assertEquals(0, refreshView.getScrollY());
    }
}
