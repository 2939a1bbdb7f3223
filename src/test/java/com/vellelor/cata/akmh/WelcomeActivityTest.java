/*
 * Covers the welcome screen's first and later starts: the privacy or tip dialog, permission
 * requests, handing the launch intent's data on to the bookshelf and the first-start font install.
 * Each test starts the welcome screen from a launcher intent through AppHost, answers any dialog
 * with a tap, pumps the host for a few seconds and checks which activity is in front and what was
 * stored.
 */
package com.vellelor.cata.akmh;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.vellelor.iReader.ui.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;

import privacy.LoginFeatureSwitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private final AppHost host = new AppHost();

    /**
     * Launcher start with no data, used by tests that only need the dialogs and the hand-off.
     */
    private Activity startFromLauncher() {
        return host.start(host.launcherIntent());
    }

    @Test
    public void firstStartAsksConsentAndPermissionsThenOpensShelfWithTheLaunchData() {
        // Data and an extra on the launch intent must arrive unchanged on the bookshelf's intent.
        Intent intent = host.launcherIntent()
                .setData(Uri.parse("ireader://com.vellelor.cata.akmh/readbook?bookid=7"))
                .putExtra("from", "test");
        Activity welcome = host.start(intent);
        assertNotNull("privacy dialog", host.dialog());
        assertTrue(host.texts().contains(welcome.getString(R.string.privacy_title)));

        // Agreeing lets the start continue; the 3 s run covers the permission request and the
        // hand-off to the shelf.
        host.tap(true);
        assertTrue(LoginFeatureSwitch.isAgreed());
        host.run(3000);

        Activity shelf = host.current();
        assertTrue(shelf instanceof ActivityBookShelf);
        assertEquals("ireader://com.vellelor.cata.akmh/readbook?bookid=7", shelf.getIntent().getDataString());
        assertEquals("test", shelf.getIntent().getStringExtra("from"));
        assertTrue(welcome.isFinishing());
        // Granted because the host answers permission requests with a grant unless told otherwise.
        assertTrue(permission.PermissionHelper.isGranted("android.permission.READ_PHONE_STATE"));
        assertTrue("deferred until the shelf has focus", com.torbedor.iReader.app.APP.adManagerInited);
    }

    @Test
    public void refusingTheTipDialogClosesTheApp() {
        // Picks the tip dialog, which carries the do-not-prompt text, instead of the privacy
        // dialog.
        LoginFeatureSwitch.dialogType = 1;
        Activity welcome = startFromLauncher();
        assertTrue(host.texts().contains(welcome.getString(R.string.do_not_prompt)));

        // Refusing here ends the app: the welcome screen finishes and no shelf opens.
        host.tap(false);
        host.run(2000);

        assertTrue(welcome.isFinishing());
        assertFalse(host.current() instanceof ActivityBookShelf);
    }

    @Test
    public void refusingThePrivacyDialogIsStoredAndStartGoesOn() {
        Activity welcome = startFromLauncher();
        // Refusing the privacy dialog is saved under net_warn_disagree_key, yet the start
        // continues to the shelf.
        host.tap(false);
        host.run(3000);

        assertFalse(LoginFeatureSwitch.isAgreed());
        assertTrue(SPHelperTemp.getInstance().getBoolean("net_warn_disagree_key", false));
        assertFalse("a stored refusal is not asked again", LoginFeatureSwitch.needShowPrivacyDialog());
        assertTrue(host.current() instanceof ActivityBookShelf);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void laterStartShowsNoDialogAndOpensTheShelf() {
        // First start with consent, so the second start has nothing to ask.
        startFromLauncher();
        host.tap(true);
        host.run(3000);
        assertTrue(host.current() instanceof ActivityBookShelf);

        Activity second = startFromLauncher();
        assertNull(host.dialog());
        host.run(3000);
        assertTrue(second.isFinishing());
        assertTrue(host.current() instanceof ActivityBookShelf);
    }

    @Test
    public void deniedPermissionsDoNotHoldTheStart() {
        // The host now denies every permission request; the start must still reach the shelf.
        host.grantPermissions = false;
        Activity welcome = startFromLauncher();
        host.tap(true);
        host.run(3000);

        assertFalse(permission.PermissionHelper.isGranted("android.permission.READ_PHONE_STATE"));
        assertTrue(host.current() instanceof ActivityBookShelf);
        assertTrue(welcome.isFinishing());
    }

    /** The screen turns while the system's permission screen is up: the turned screen asks no second time, and the start goes on. */
    @Test
    public void turningTheScreenWhileThePermissionsAreAskedAsksNoSecondTime() {
        Activity welcome = startFromLauncher();
        host.tap(true);
        // 200 ms lets the welcome screen issue its permission request after consent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The system's permission screen takes the request.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(welcome).getNextStartedActivityForResult().intent.getAction());

        // The first controller belongs to the welcome screen started above.
        ActivityController<? extends Activity> controller = host.controllers.get(0);
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get() != welcome);
        ShadowActivity.IntentForResult started;
        // Drains every intent the recreated screen started for a result; none may be a second
        // permission request.
        while ((started = shadowOf(controller.get()).getNextStartedActivityForResult()) != null) {
            assertNotEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started.intent.getAction());
        }
        // Registered with the host so that running it and checking the current activity see the
        // recreated screen.
        host.activities.add(controller.get());
        host.run(3000);
        assertTrue(host.current() instanceof ActivityBookShelf);
    }

    @Test
    public void firstStartInstallsTheAssetFonts() {
        startFromLauncher();
        host.tap(true);
        host.run(3000);

        // Both font files are unpacked from the assets with some content, and the flag records
        // that the unpack was done.
        assertTrue(new File(PATH.getFontDir() + "FZYouH.ttf").length() > 0);
        assertTrue(new File(PATH.getFontDir(), "Noto Serif.ftf").length() > 0);
        assertTrue(SPHelperTemp.getInstance().getBoolean("KEY_UZIP_FZYH", false));
    }
}
