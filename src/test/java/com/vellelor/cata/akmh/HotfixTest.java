/*
 * Checks hotfix loading through HotfixApplication, the shell application the manifest names. First
 * it checks that the shell delegates to IreaderApplication and that the app still reaches the home
 * screen with no patch. The other tests plant an installed patch "v7" under the base context and
 * call loadHotfix on it directly. With meta version 2, the hotfix folders are deleted. With meta
 * version 1 and a jar that is only text, the class loader stays the same and the meta file stays
 * on disk. tearDown clears the static currentVersion so no test sees a value set by another.
 */
package com.vellelor.cata.akmh;

import android.app.Application;
import android.content.Context;

import com.torbedor.iReader.app.HotfixApplication;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.hotfix.FileHelper;
import app.hotfix.HotfixManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Hotfix loading through the shell application that the manifest names. */
@RunWith(RobolectricTestRunner.class)
public class HotfixTest {
    AppHost host = new AppHost();

    @After
    public void tearDown() {
        HotfixManager.currentVersion = null;
    }

    /** An installed patch "v7": its jar, the pathinfo that names it and its meta. */
    private Context installPatch(int metaVersion) {
        // The patch files are placed under the shell's base context, the same context that
        // loadHotfix is given.
        Context base = host.app.getBaseContext();
        HotfixManager.currentVersion = null;
        FileHelper.writeText(HotfixManager.getPathInfoFile(base), "v7");
        // The "jar" is plain text, so it cannot carry the app's signature.
        FileHelper.writeText(HotfixManager.getExternalVersionDir(base, "v7") + HotfixManager.JAR_FILE_NAME, "not a signed package");
        FileHelper.writeText(HotfixManager.getInstalledMetaPath(base, "v7"), "{\"version\": " + metaVersion + ", \"versionCode\": 1, \"versionName\": \"1.0\"}");
        return base;
    }

    @Test
    public void startGoesThroughTheShellUnpatched() {
        assertTrue(host.app instanceof HotfixApplication);
        assertTrue(IreaderApplication.getInstance() != null);
        assertSame(IreaderApplication.getInstance(), ((HotfixApplication) host.app).delegate);
        host.start(host.launcherIntent());
        host.tap(true);
        host.runUntilHome();
        assertTrue(host.current() instanceof ActivityBookShelf);
    }

    @Test
    public void patchOfAnotherVersionIsDeleted() throws Exception {
        Context base = installPatch(2);
        // Even when the patch is dropped, the call returns the real application.
        Application app = HotfixManager.loadHotfix(host.app, base);
        assertTrue(app instanceof IreaderApplication);
        // The folders are deleted on a worker thread, one after the other: wait for both.
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for at most ten seconds. Then the asserts below report whichever
        // folder is still there.
        while ((new File(HotfixManager.getRootDir(base)).exists() || new File(HotfixManager.getFilesHotfixDir(base)).exists())
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(new File(HotfixManager.getRootDir(base)).exists());
        assertFalse(new File(HotfixManager.getFilesHotfixDir(base)).exists());
    }

    @Test
    public void patchWithoutTheAppsSignatureIsNotLoaded() throws Exception {
        Context base = installPatch(1);
        // Reads the loaded APK's class loader by reflection before and after loading. If it is the
        // same object, no patch class loader was put in place.
        Object loadedApk = FileHelper.getField(base, "mPackageInfo");
        ClassLoader before = (ClassLoader) FileHelper.getField(loadedApk, "mClassLoader");
        HotfixManager.loadHotfix(host.app, base);
        assertSame(before, FileHelper.getField(loadedApk, "mClassLoader"));
        // The hotfix jar path must not be the app's own source path.
        assertFalse(HotfixManager.getHotfixJarPath(base).equals(base.getApplicationInfo().sourceDir));
        // The patch is rejected but not deleted, so its meta file remains.
        assertTrue(new File(HotfixManager.getInstalledMetaPath(base, "v7")).exists());
    }
}
